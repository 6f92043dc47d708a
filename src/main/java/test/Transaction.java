/*
 * Holds a persisted record with a timestamp, two amounts of scale 2 and a description, identified
 * by a string URI that alone drives equality and hashing. Instances come from the public
 * constructors, from JSON through the private reader constructor and the static deserialize entry
 * point, or from database rows through the PostgresReader constructor, whose per-column readers
 * the configure methods install. The static block registers callbacks with the repository. One
 * replaces temporary IDs with database sequence values, one rebuilds URIs before persisting, and
 * one swaps the __originalValue snapshot and returns the previous one.
 */
package test;

import com.dslplatform.json.JavaTimeConverter;
import com.dslplatform.json.JsonObject;
import com.dslplatform.json.JsonReader;
import com.dslplatform.json.JsonWriter;
import com.dslplatform.json.NumberConverter;
import com.dslplatform.json.StringConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.Optional;

import org.revenj.Guards;
import org.revenj.Utils;
import org.revenj.patterns.AggregateRoot;
import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.converters.DecimalConverter;
import org.revenj.postgres.converters.LongConverter;
import org.revenj.postgres.converters.TimestampConverter;

import test.converters.TransactionConverter;
import test.repositories.TransactionRepository;

public class Transaction implements Cloneable, java.io.Serializable, AggregateRoot, JsonObject {
	private String URI;
	/**
	 * Transient, so it is not serialized. It is copied by the copy constructor and set from the
	 * JSON reader context or the PostgresReader locator.
	 */
	private transient Optional<ServiceLocator> __locator = Optional.empty();
	private static final long serialVersionUID = 7143785463609065209L;
	private long ID = 0L;
	/**
	 * Shared by all instances; each public constructor decrements it, so the first new object gets
	 * ID -1, the second -2, until the sequence callback overwrites them.
	 */
	private static long __SequenceCounterID__ = 0L;
	private java.time.OffsetDateTime at;
	private BigDecimal in;
	private BigDecimal out;
	private String description;

	public String getURI() {
		return this.URI;
	}

	@Override
	public int hashCode() {
		// Only URI counts, so two objects with the same URI and different amounts are equal here
		// and hash alike; deepEquals compares every field.
		return this.URI.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || !(obj instanceof Transaction))
			return false;
		final Transaction other = (Transaction) obj;
		return this.URI.equals(other.URI);
	}

	public boolean deepEquals(final Transaction other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (!this.URI.equals(other.URI))
			return false;
		if (this.ID != other.ID)
			return false;
		if (this.at != other.at) {
			if (this.at == null || other.at == null)
				return false;
			if (!this.at.equals(other.at))
				return false;
		}
		// Amounts use compareTo, so 1.5 and 1.50 count as equal, unlike BigDecimal.equals, which
		// also compares scale.
		if (this.in != other.in) {
			if (this.in == null || other.in == null)
				return false;
			if (!(this.in.compareTo(other.in) == 0))
				return false;
		}
		if (this.out != other.out) {
			if (this.out == null || other.out == null)
				return false;
			if (!(this.out.compareTo(other.out) == 0))
				return false;
		}
		if (!this.description.equals(other.description))
			return false;

		return true;
	}

	/**
	 * Copies field references rather than deep copies, including the current __originalValue
	 * snapshot; clone relies on this.
	 */
	private Transaction(final Transaction source) {
		this.URI = source.URI;
		this.__locator = source.__locator;
		this.ID = source.ID;
		this.at = source.at;
		this.in = source.in;
		this.out = source.out;
		this.description = source.description;
		this.__originalValue = source.__originalValue;
	}

	public Object clone() {
		return new Transaction(this);
	}

	@Override
	public String toString() {
		return "Transaction(" + this.URI + ')';
	}

	public Transaction() {
		// The temporary URI is the identity hash as a decimal string; the persist callback
		// replaces it with TransactionConverter.buildURI.
		this.URI = Integer.toString(System.identityHashCode(this));
		this.ID = --__SequenceCounterID__;
		// The default timestamp is the current moment in the system default zone.
		this.at = OffsetDateTime.now(ZoneOffset.systemDefault());
		this.in = Utils.ZERO_2;
		this.out = Utils.ZERO_2;
		this.description = "";
	}

	/**
	 * Routes values through the setters, so null checks and the scale-2 check apply, unlike the
	 * JSON and database paths, which assign fields directly.
	 */
	public Transaction(final java.time.OffsetDateTime at, final BigDecimal in, final BigDecimal out,
			final String description) {
		this.URI = Integer.toString(System.identityHashCode(this));
		this.ID = --__SequenceCounterID__;
		this.setAt(at);
		this.setIn(in);
		this.setOut(out);
		this.setDescription(description);
	}

	public long getID() {
		return this.ID;
	}

	/**
	 * Private; only the sequence callback in the static block calls it.
	 */
	private Transaction setID(final long value) {
		this.ID = value;
		return this;
	}

	public java.time.OffsetDateTime getAt() {
		return this.at;
	}

	public Transaction setAt(final java.time.OffsetDateTime value) {
		if (value == null) {
			throw new java.lang.IllegalArgumentException("Property \"at\" cannot be null!");
		} else {
			this.at = value;
		}
		return this;
	}

	public BigDecimal getIn() {
		return this.in;
	}

	/**
	 * Rejects null with IllegalArgumentException, and the value must pass Guards.checkScale with
	 * scale 2 before it is stored.
	 */
	public Transaction setIn(final BigDecimal value) {
		if (value == null) {
			throw new java.lang.IllegalArgumentException("Property \"in\" cannot be null!");
		} else {
			Guards.checkScale(value, 2);
			this.in = value;
		}
		return this;
	}

	public BigDecimal getOut() {
		return this.out;
	}

	public Transaction setOut(final BigDecimal value) {
		if (value == null) {
			throw new java.lang.IllegalArgumentException("Property \"out\" cannot be null!");
		} else {
			Guards.checkScale(value, 2);
			this.out = value;
		}
		return this;
	}

	public String getDescription() {
		return this.description;
	}

	public Transaction setDescription(final String value) {
		if (value == null) {
			throw new java.lang.IllegalArgumentException("Property \"description\" cannot be null!");
		} else {
			this.description = value;
		}
		return this;
	}

	/**
	 * Wraps the body in braces; minimal mode omits fields at their default values, full mode
	 * writes every field.
	 */
	public void serialize(final JsonWriter writer, final boolean minimal) {
		writer.writeByte(JsonWriter.OBJECT_START);
		if (minimal)
			__serializeJsonObjectMinimal(this, writer, false);
		else
			__serializeJsonObjectFull(this, writer, false);
		writer.writeByte(JsonWriter.OBJECT_END);
	}

	static void __serializeJsonObjectMinimal(final Transaction self, final JsonWriter writer,
			final boolean includeType) {
		// URI is written first and unconditionally, so every later field can start with a comma.
		writer.writeAscii("\"URI\":");
		com.dslplatform.json.StringConverter.serializeShort(self.URI, writer);
		if (self.ID != 0L) {
			// The length argument is the character count of the literal: ,"ID": is 6 characters,
			// as ,"out": is 7 and ,"description": is 15.
			writer.writeAscii(",\"ID\":", 6);
			com.dslplatform.json.NumberConverter.serialize(self.ID, writer);
		}
		if (self.at != java.time.OffsetDateTime.now(java.time.ZoneOffset.systemDefault())) {
			writer.writeAscii(",\"at\":", 6);
			com.dslplatform.json.JavaTimeConverter.serialize(self.at, writer);
		}
		// Numeric comparison, so an amount of 0.00 is omitted as well as 0.
		if (BigDecimal.ZERO.compareTo(self.in) != 0) {
			writer.writeAscii(",\"in\":", 6);
			com.dslplatform.json.NumberConverter.serialize(self.in, writer);
		}
		if (BigDecimal.ZERO.compareTo(self.out) != 0) {
			writer.writeAscii(",\"out\":", 7);
			com.dslplatform.json.NumberConverter.serialize(self.out, writer);
		}
		if (self.description.length() != 0) {
			writer.writeAscii(",\"description\":", 15);
			writer.writeString(self.description);
		}
	}

	static void __serializeJsonObjectFull(final Transaction self, final JsonWriter writer,
			final boolean includeType) {
		writer.writeAscii("\"URI\":");
		com.dslplatform.json.StringConverter.serializeShort(self.URI, writer);
		writer.writeAscii(",\"ID\":", 6);
		com.dslplatform.json.NumberConverter.serialize(self.ID, writer);
		writer.writeAscii(",\"at\":", 6);
		com.dslplatform.json.JavaTimeConverter.serialize(self.at, writer);
		writer.writeAscii(",\"in\":", 6);
		com.dslplatform.json.NumberConverter.serialize(self.in, writer);
		writer.writeAscii(",\"out\":", 7);
		com.dslplatform.json.NumberConverter.serialize(self.out, writer);
		writer.writeAscii(",\"description\":", 15);
		writer.writeString(self.description);
	}

	/**
	 * Expects the reader to sit past the opening brace. Each absent field keeps its local default,
	 * and at defaults to Utils.MIN_DATE_TIME rather than the current time. No public constructor
	 * runs, so the ID counter is untouched, setters are bypassed and __originalValue stays null.
	 */
	private Transaction(final JsonReader<ServiceLocator> reader) throws IOException {
		String _URI = "";
		this.__locator = Optional.ofNullable(reader.context);
		long _ID = 0L;
		java.time.OffsetDateTime _at = Utils.MIN_DATE_TIME;
		BigDecimal _in = Utils.ZERO_2;
		BigDecimal _out = Utils.ZERO_2;
		String _description = "";
		// For an empty object {} every field keeps its default, including an empty URI.
		if (reader.last() != '}') {
			int __hash = reader.fillName();
			byte nextToken = reader.getNextToken();
			// A null value leaves the field at its default; an 'n' that wasNull does not confirm
			// is a syntax error.
			if (nextToken == 'n') {
				if (!reader.wasNull())
					throw new IOException("Expecting 'u' (as null) at position " + reader.positionInStream()
							+ ". Found " + (char) nextToken);
				nextToken = reader.getNextToken();
			} else {
				// The value fillName returned for the property name selects which local receives
				// the value; unmatched names are skipped with their values.
				switch (__hash) {
				case 2053729053: {
					_URI = reader.readString();
					nextToken = reader.getNextToken();
					break;
				}
				case 1458105184: {
					_ID = com.dslplatform.json.NumberConverter.deserializeLong(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case 1462048136: {
					_at = com.dslplatform.json.JavaTimeConverter.deserializeDateTime(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case 1094220446: {
					_in = com.dslplatform.json.NumberConverter.deserializeDecimal(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case -1424345505: {
					_out = com.dslplatform.json.NumberConverter.deserializeDecimal(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case 879704937: {
					_description = com.dslplatform.json.StringConverter.deserialize(reader);
					nextToken = reader.getNextToken();
					break;
				}
				default: {
					nextToken = reader.skip();
				}
				}
			}
			// Properties after the first are each preceded by a comma; the first is handled above
			// because it has none.
			while (nextToken == ',') {
				reader.getNextToken();
				__hash = reader.fillName();
				nextToken = reader.getNextToken();
				if (nextToken == 'n') {
					if (reader.wasNull()) {
						nextToken = reader.getNextToken();
						continue;
					} else
						throw new IOException("Expecting 'u' (as null) at position " + reader.positionInStream()
								+ ". Found " + (char) nextToken);
				}
				switch (__hash) {
				case 2053729053: {
					_URI = reader.readString();
					nextToken = reader.getNextToken();
					break;
				}
				case 1458105184: {
					_ID = com.dslplatform.json.NumberConverter.deserializeLong(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case 1462048136: {
					_at = com.dslplatform.json.JavaTimeConverter.deserializeDateTime(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case 1094220446: {
					_in = com.dslplatform.json.NumberConverter.deserializeDecimal(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case -1424345505: {
					_out = com.dslplatform.json.NumberConverter.deserializeDecimal(reader);
					nextToken = reader.getNextToken();
					break;
				}
				case 879704937: {
					_description = com.dslplatform.json.StringConverter.deserialize(reader);
					nextToken = reader.getNextToken();
					break;
				}
				default: {
					nextToken = reader.skip();
				}
				}
			}
			// Anything other than a closing brace after the last property is rejected, for example
			// a missing comma between properties.
			if (nextToken != '}')
				throw new IOException(
						"Expecting '}' at position " + reader.positionInStream() + ". Found " + (char) nextToken);
		}
		// Fields are assigned only after the whole object parsed, so a thrown IOException leaves
		// no partial values.
		this.URI = _URI;
		this.ID = _ID;
		this.at = _at;
		this.in = _in;
		this.out = _out;
		this.description = _description;
	}

	/**
	 * Used for array elements by deserializeNullableCollection.
	 */
	public static final JsonReader.ReadJsonObject<Transaction> JSON_READER = new JsonReader.ReadJsonObject<Transaction>() {
		@Override
		public Transaction deserialize(final JsonReader reader) throws IOException {
			return new Transaction(reader);
		}
	};

	/**
	 * Returns null for a JSON null, a single Transaction for an object and a collection for an
	 * array, so callers must cast the Object result.
	 */
	public static Object deserialize(final JsonReader<ServiceLocator> reader) throws IOException {
		final byte nextToken = reader.getNextToken();
		switch (nextToken) {
		case 'n':
			if (reader.wasNull())
				return null;
			throw new IOException("Invalid null value found at: " + reader.positionInStream());
		case '{':
			// Advances past the opening brace, as the reader constructor expects.
			reader.getNextToken();
			return new Transaction(reader);
		case '[':
			return reader.deserializeNullableCollection(JSON_READER);
		default:
			throw new IOException("Invalid char value found at: " + reader.positionInStream()
					+ ". Expecting null, { or [. Found: " + (char) reader.last());
		}
	}

	/**
	 * Applies each configured column reader in array order, so every slot must have been filled by
	 * a configure method. Then it derives the URI from the populated fields and stores a clone as
	 * the loaded-state snapshot.
	 */
	public Transaction(final PostgresReader reader, final int context,
			final ObjectConverter.Reader<Transaction>[] readers) throws IOException {
		this.__locator = reader.getLocator();
		for (ObjectConverter.Reader<Transaction> r : readers) {
			r.read(this, reader, context);
		}
		this.URI = TransactionConverter.buildURI(reader, this);

		this.__originalValue = (Transaction) this.clone();
	}

	public static void __configureConverter(final ObjectConverter.Reader<Transaction>[] readers, final int ID,
			final int at, final int in, final int out, final int description) {
		// The indices are column positions in the row; each reader parses one column and assigns
		// the field directly, skipping setter validation.
		readers[ID] = (t, r, o) -> {
			t.ID = LongConverter.parse(r);
			return t;
		};
		readers[at] = (t, r, o) -> {
			t.at = TimestampConverter.parseOffset(r, o, false, false);
			return t;
		};
		readers[in] = (t, r, o) -> {
			t.in = DecimalConverter.parse(r, false);
			return t;
		};
		readers[out] = (t, r, o) -> {
			t.out = DecimalConverter.parse(r, false);
			return t;
		};
		readers[description] = (t, r, o) -> {
			t.description = org.revenj.postgres.converters.StringConverter.parse(r, o, false);
			return t;
		};
	}

	public static void __configureConverterExtended(final ObjectConverter.Reader<Transaction>[] readers, final int ID,
			final int at, final int in, final int out, final int description) {
		// Installs the same parsers as __configureConverter at the given positions.
		readers[ID] = (t, r, o) -> {
			t.ID = LongConverter.parse(r);
			return t;
		};
		readers[at] = (t, r, o) -> {
			t.at = TimestampConverter.parseOffset(r, o, false, false);
			return t;
		};
		readers[in] = (t, r, o) -> {
			t.in = DecimalConverter.parse(r, false);
			return t;
		};
		readers[out] = (t, r, o) -> {
			t.out = DecimalConverter.parse(r, false);
			return t;
		};
		readers[description] = (t, r, o) -> {
			t.description = org.revenj.postgres.converters.StringConverter.parse(r, o, false);
			return t;
		};
	}

	/**
	 * Snapshot of the last loaded or persisted state. It is null for objects created by the public
	 * constructors or from JSON until the persist callback first sets it.
	 */
	private transient Transaction __originalValue;

	static {
		// assigns database sequence values as IDs of new items
		TransactionRepository.__setupSequenceID((items, connection) -> {
			// Fetches items.size() sequence values in one query, one row per value.
			try (final PreparedStatement statement = connection.prepareStatement(
					"/*NO LOAD BALANCE*/SELECT nextval('\"test\".\"Transaction_ID_seq\"'::regclass)::bigint FROM generate_series(1, ?)")) {
				statement.setInt(1, items.size());
				try (final ResultSet rs = statement.executeQuery()) {
					// Pairs rows with items in iteration order, so for three items the first gets
					// the first fetched value, and so on.
					final Iterator<Transaction> it = items.iterator();
					while (rs.next()) {
						it.next().setID(rs.getLong(1));
					}
				}
			} catch (SQLException e) {
				// Rethrown unchecked so the failure escapes the callback.
				throw new RuntimeException(e);
			}
		});
		TransactionRepository.__setupPersist((items, _writer) -> {
			try {
				for (Transaction item : items) {
					// URIs are rebuilt before writing, replacing the identity-hash placeholder
					// from construction.
					item.URI = TransactionConverter.buildURI(_writer, item);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}, (originals, items) -> {
		}, items -> {
		}, item -> {
			// Returns the previous snapshot and stores a fresh clone. A newly constructed item
			// returns null here, and the next call returns the clone taken now.
			final Transaction original = item.__originalValue;
			item.__originalValue = (Transaction) item.clone();
			return original;
		});
	}
}
