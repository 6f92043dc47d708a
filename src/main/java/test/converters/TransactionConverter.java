/*
 * Converts Transaction objects to and from PostgreSQL record text for two row shapes:
 * "Transaction_entity" and the extended "-ngs_Transaction_type-" type, both in schema "test". The
 * constructor filters the column metadata for each shape, turns each required column's 1-based
 * order into a 0-based index, and fills two reader arrays with placeholder readers. configure must
 * run next, handing those arrays and indexes to Transaction's static configuration methods. Reads
 * go through from or fromExtended into one private from that builds the Transaction from the
 * stream. Writes put each field's tuple at its index and wrap the array in a RecordTuple.
 */
package test.converters;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresBuffer;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.LongConverter;
import org.revenj.postgres.converters.PostgresTuple;
import org.revenj.postgres.converters.RecordTuple;
import org.revenj.postgres.converters.StringConverter;
import org.revenj.postgres.converters.TimestampConverter;

import test.Transaction;

@SuppressWarnings("unchecked")
public class TransactionConverter implements ObjectConverter<Transaction> {

	private final int columnCount;
	/**
	 * One reader per column position; each call consumes one column from the stream into the given
	 * Transaction and returns it.
	 */
	private final Reader<Transaction> readers[];
	private final int columnCountExtended;
	private final Reader<Transaction> readersExtended[];

	private final int __index___ID;
	private final int __index__extended_ID;
	private final int __index___at;
	private final int __index__extended_at;
	private final int __index___in;
	private final int __index__extended_in;
	private final int __index___out;
	private final int __index__extended_out;
	private final int __index___description;
	private final int __index__extended_description;

	public TransactionConverter(List<ColumnInfo> columnInfos) throws IOException {
		// Only columns of test.Transaction_entity are kept, so columnCount is the width of that
		// record shape.
		final List<ColumnInfo> __infos = columnInfos.stream().filter(it -> "test".equals(it.typeSchema) && "Transaction_entity".equals(it.typeName)).collect(Collectors.toList());
		columnCount = __infos.size();
		readers = new Reader[columnCount];
		// default readers skip the column; known columns are replaced in configure
		for (int i = 0; i < readers.length; i++) {
			// A placeholder reader that skips its column, so a database column with no matching
			// field is consumed instead of breaking the read.
			readers[i] = (t, s, context) -> {
				StringConverter.skip(s, context);
				return t;
			};
		}

		// Same setup for the extended type, kept in separate fields so the two shapes can have
		// different column orders and widths.
		final List<ColumnInfo> __infosExtended = columnInfos.stream().filter(it -> "test".equals(it.typeSchema) && "-ngs_Transaction_type-".equals(it.typeName)).collect(Collectors.toList());
		columnCountExtended = __infosExtended.size();
		readersExtended = new Reader[columnCountExtended];
		for (int i = 0; i < readersExtended.length; i++) {
			readersExtended[i] = (t, s, context) -> {
				StringConverter.skip(s, context);
				return t;
			};
		}

		// Each required column must exist in the filtered metadata; a missing one throws
		// IOException at construction, so a schema that does not match the database fails early
		// instead of misreading later rows.
		Optional<ColumnInfo> ___info___ID = __infos.stream().filter(it -> "ID".equals(it.columnName)).findAny();
		if (!___info___ID.isPresent()) {
			throw new IOException("Unable to find 'ID' column in test Transaction_entity. Check if DB is in sync");
		}
		// order is 1-based while arrays are 0-based, so a column with order 1 ends up at index 0.
		__index___ID = ___info___ID.get().order - 1;
		Optional<ColumnInfo> ___info__extended_ID = __infosExtended.stream().filter(it -> "ID".equals(it.columnName)).findAny();
		if (!___info__extended_ID.isPresent()) {
			throw new IOException("Unable to find 'ID' column in test Transaction. Check if DB is in sync");
		}
		__index__extended_ID = ___info__extended_ID.get().order - 1;
		Optional<ColumnInfo> ___info___at = __infos.stream().filter(it -> "at".equals(it.columnName)).findAny();
		if (!___info___at.isPresent()) {
			throw new IOException("Unable to find 'at' column in test Transaction_entity. Check if DB is in sync");
		}
		__index___at = ___info___at.get().order - 1;
		Optional<ColumnInfo> ___info__extended_at = __infosExtended.stream().filter(it -> "at".equals(it.columnName)).findAny();
		if (!___info__extended_at.isPresent()) {
			throw new IOException("Unable to find 'at' column in test Transaction. Check if DB is in sync");
		}
		__index__extended_at = ___info__extended_at.get().order - 1;
		Optional<ColumnInfo> ___info___in = __infos.stream().filter(it -> "in".equals(it.columnName)).findAny();
		if (!___info___in.isPresent()) {
			throw new IOException("Unable to find 'in' column in test Transaction_entity. Check if DB is in sync");
		}
		__index___in = ___info___in.get().order - 1;
		Optional<ColumnInfo> ___info__extended_in = __infosExtended.stream().filter(it -> "in".equals(it.columnName)).findAny();
		if (!___info__extended_in.isPresent()) {
			throw new IOException("Unable to find 'in' column in test Transaction. Check if DB is in sync");
		}
		__index__extended_in = ___info__extended_in.get().order - 1;
		Optional<ColumnInfo> ___info___out = __infos.stream().filter(it -> "out".equals(it.columnName)).findAny();
		if (!___info___out.isPresent()) {
			throw new IOException("Unable to find 'out' column in test Transaction_entity. Check if DB is in sync");
		}
		__index___out = ___info___out.get().order - 1;
		Optional<ColumnInfo> ___info__extended_out = __infosExtended.stream().filter(it -> "out".equals(it.columnName)).findAny();
		if (!___info__extended_out.isPresent()) {
			throw new IOException("Unable to find 'out' column in test Transaction. Check if DB is in sync");
		}
		__index__extended_out = ___info__extended_out.get().order - 1;
		Optional<ColumnInfo> ___info___description = __infos.stream().filter(it -> "description".equals(it.columnName)).findAny();
		if (!___info___description.isPresent()) {
			throw new IOException("Unable to find 'description' column in test Transaction_entity. Check if DB is in sync");
		}
		__index___description = ___info___description.get().order - 1;
		Optional<ColumnInfo> ___info__extended_description = __infosExtended.stream().filter(it -> "description".equals(it.columnName)).findAny();
		if (!___info__extended_description.isPresent()) {
			throw new IOException("Unable to find 'description' column in test Transaction. Check if DB is in sync");
		}
		__index__extended_description = ___info__extended_description.get().order - 1;
	}

	public void configure(ServiceLocator locator) {
		// Until this runs, both arrays hold only the skip readers from the constructor, so every
		// column would be skipped.
		Transaction.__configureConverter(readers, __index___ID, __index___at, __index___in, __index___out, __index___description);
		Transaction.__configureConverterExtended(readersExtended, __index__extended_ID, __index__extended_at, __index__extended_in, __index__extended_out, __index__extended_description);
	}

	public String getDbName() {
		// Schema and type name are double-quoted, as PostgreSQL requires for identifiers that must
		// keep their exact case.
		return "\"test\".\"Transaction_entity\"";
	}

	@Override
	public Transaction from(PostgresReader s) throws IOException {
		return from(s, 0);
	}

	/**
	 * The reads before and after the constructor consume the record's opening and closing
	 * delimiters at the outer context's level, while fields inside are read with the deeper
	 * context.
	 */
	private Transaction from(PostgresReader s, int outerContext, int context, Reader<Transaction>[] readers) throws IOException {
		s.read(outerContext);
		Transaction result = new Transaction(s, context, readers);
		s.read(outerContext);
		return result;
	}

	@Override
	public PostgresTuple to(Transaction entity) {
		if (entity == null) {
			return null;
		}
		// Slots whose index no field maps to stay null in the record.
		PostgresTuple[] columns = new PostgresTuple[columnCount];
		columns[__index___ID] = LongConverter.toTuple(entity.getID());
		columns[__index___at] = TimestampConverter.toTuple(entity.getAt());
		columns[__index___in] = DecimalConverter.toTuple(entity.getIn());
		columns[__index___out] = DecimalConverter.toTuple(entity.getOut());
		columns[__index___description] = StringConverter.toTuple(entity.getDescription());

		return RecordTuple.from(columns);
	}

	@Override
	public Transaction from(PostgresReader s, int context) throws IOException {
		// A comma or closing parenthesis straight away means the field is empty, so null is
		// returned without building a Transaction.
		int result = s.read();
		if (result == ',' || result == ')') {
			return null;
		}
		// The context doubles at each nesting level: a top-level call with 0 reads fields at 1,
		// and a call at 2 reads them at 4.
		Transaction res = from(s, context, context == 0 ? 1 : context << 1, readers);
		// Consumes the character that follows the record, leaving the reader at the next field.
		s.read();
		return res;
	}

	/**
	 * For callers that already know both context levels, such as an enclosing converter reading
	 * this record as a nested value.
	 */
	public Transaction from(PostgresReader s, int outerContext, int context) throws IOException {
		return from(s, outerContext, context, readers);
	}

	public PostgresTuple toExtended(Transaction entity) {
		if (entity == null) {
			return null;
		}
		// The extended shape uses its own width and indexes, so the same entity can produce a
		// record with a different column order than to.
		PostgresTuple[] columns = new PostgresTuple[columnCountExtended];
		columns[__index__extended_ID] = LongConverter.toTuple(entity.getID());
		columns[__index__extended_at] = TimestampConverter.toTuple(entity.getAt());
		columns[__index__extended_in] = DecimalConverter.toTuple(entity.getIn());
		columns[__index__extended_out] = DecimalConverter.toTuple(entity.getOut());
		columns[__index__extended_description] = StringConverter.toTuple(entity.getDescription());

		return RecordTuple.from(columns);
	}

	public Transaction fromExtended(PostgresReader s, int context) throws IOException {
		int result = s.read();
		if (result == ',' || result == ')') {
			return null;
		}
		// Same as from(s, context), but fills the Transaction with the extended readers.
		Transaction res = from(s, context, context == 0 ? 1 : context << 1, readersExtended);
		s.read();
		return res;
	}

	public Transaction fromExtended(PostgresReader s, int outerContext, int context) throws IOException {
		return from(s, outerContext, context, readersExtended);
	}

	/**
	 * The URI is built from the ID alone; initBuffer resets the shared buffer first, so text from
	 * an earlier call does not leak into this one.
	 */
	public static String buildURI(PostgresBuffer s, Transaction entity) throws IOException {
		s.initBuffer();
		LongConverter.serializeURI(s, entity.getID());

		return s.bufferToString();
	}
}
