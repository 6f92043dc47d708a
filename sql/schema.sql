-- Database objects read and written by Transaction, TransactionConverter and TransactionRepository.
-- Apply to an empty database: psql -v ON_ERROR_STOP=1 -d DATABASE -f sql/schema.sql
CREATE SCHEMA "test";

CREATE SEQUENCE "test"."Transaction_ID_seq";

CREATE TABLE "test"."Transaction_entity" (
	"URI" varchar GENERATED ALWAYS AS ("ID"::varchar) STORED,
	"ID" bigint NOT NULL UNIQUE,
	"at" timestamptz NOT NULL,
	"in" numeric(15, 2) NOT NULL,
	"out" numeric(15, 2) NOT NULL,
	"description" varchar NOT NULL
);

CREATE TYPE "test"."-ngs_Transaction_type-" AS (
	"URI" varchar,
	"ID" bigint,
	"at" timestamptz,
	"in" numeric(15, 2),
	"out" numeric(15, 2),
	"description" varchar
);

-- deletes, updates (rows matched by the original's "ID") and inserts in one call;
-- returns NULL when done, else a message and changes nothing
CREATE FUNCTION "test"."persist_Transaction"(
	_inserted "test"."Transaction_entity"[],
	_updated_original "test"."Transaction_entity"[],
	_updated_new "test"."Transaction_entity"[],
	_deleted "test"."Transaction_entity"[]) RETURNS varchar AS $$
BEGIN
	IF (SELECT count(*) FROM "test"."Transaction_entity" t JOIN unnest(_updated_original) o ON t."ID" = o."ID")
		<> coalesce(array_length(_updated_original, 1), 0) THEN
		RETURN 'Unable to find Transaction to update. It was deleted or its ID changed';
	END IF;
	DELETE FROM "test"."Transaction_entity" WHERE "ID" IN (SELECT "ID" FROM unnest(_deleted));
	UPDATE "test"."Transaction_entity" t
	SET "ID" = (c.n)."ID", "at" = (c.n)."at", "in" = (c.n)."in", "out" = (c.n)."out", "description" = (c.n)."description"
	FROM (SELECT unnest(_updated_original) AS o, unnest(_updated_new) AS n) c
	WHERE t."ID" = (c.o)."ID";
	INSERT INTO "test"."Transaction_entity"("ID", "at", "in", "out", "description")
	SELECT "ID", "at", "in", "out", "description" FROM unnest(_inserted);
	RETURN NULL;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION "test"."insert_Transaction"(_inserted "test"."Transaction_entity"[]) RETURNS varchar AS $$
	SELECT "test"."persist_Transaction"(_inserted, NULL, NULL, NULL)
$$ LANGUAGE sql;

CREATE FUNCTION "test"."update_Transaction"(_original "test"."Transaction_entity"[], _updated "test"."Transaction_entity"[]) RETURNS varchar AS $$
	SELECT "test"."persist_Transaction"(NULL, _original, _updated, NULL)
$$ LANGUAGE sql;
