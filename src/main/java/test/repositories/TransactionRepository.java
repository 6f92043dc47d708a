/*
 * Reads and writes Transaction rows of the "test"."Transaction_entity" PostgreSQL table, either
 * with SQL built here or, when a specification is given, through a Query from the QueryProvider.
 * Each public operation takes a connection from getConnection and hands it back through
 * releaseConnection, so a supplied transaction connection is reused and left open while pooled
 * ones are closed after the call. Bulk variants append a SQL fragment to a shared BulkReaderQuery
 * builder and return a BiFunction that later decodes their column of the combined result. Rows
 * arrive as record text that a PostgresReader parses and the TransactionConverter turns into
 * Transaction objects, and writes go the other way through PostgresWriter into PGobject parameters
 * of stored functions. insert, update and persist call static hooks that are set through
 * __setupPersist and __setupSequenceID, and several of those calls are not null-checked.
 */
package test.repositories;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.postgresql.util.PGobject;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Query;
import org.revenj.patterns.Repository;
import org.revenj.patterns.ServiceLocator;
import org.revenj.patterns.Specification;
import org.revenj.postgres.BulkReaderQuery;
import org.revenj.postgres.BulkRepository;
import org.revenj.postgres.PostgresReader;
import org.revenj.postgres.PostgresWriter;
import org.revenj.postgres.QueryProvider;
import org.revenj.postgres.converters.ArrayTuple;
import org.revenj.postgres.converters.LongConverter;
import org.revenj.postgres.converters.PostgresTuple;

import test.Transaction;
import test.converters.TransactionConverter;

public class TransactionRepository implements Closeable, Repository<Transaction>, BulkRepository<Transaction>, PersistableRepository<Transaction> {
	private final Optional<Connection> transactionContext;
	private final DataSource dataSource;
	private final QueryProvider queryProvider;
	/**
	 * Null when no connection was supplied; this one check switches getConnection and
	 * releaseConnection between reusing a shared connection and taking a pooled connection for
	 * each call.
	 */
	private final Connection transactionConnection;
	private final TransactionConverter converter;
	private final ServiceLocator locator;

	public TransactionRepository(
			Optional<Connection> transactionContext,
			DataSource dataSource,
			QueryProvider queryProvider,
			TransactionConverter converter,
			ServiceLocator locator) {
		this.transactionContext = transactionContext;
		this.dataSource = dataSource;
		this.queryProvider = queryProvider;
		// Unwrapped to a plain reference so the connection helpers can test it against null.
		this.transactionConnection = transactionContext.orElse(null);
		this.converter = converter;
		this.locator = locator;
	}

	/**
	 * Returns the shared transaction connection when present, otherwise a new one from the
	 * DataSource, with SQLException wrapped as unchecked. Every caller pairs it with
	 * releaseConnection in a finally block.
	 */
	private Connection getConnection() {
		if (transactionConnection != null) {
			return transactionConnection;
		}
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes only connections taken from the DataSource, because the transaction connection
	 * belongs to whoever supplied it. Close failures are swallowed so a finally block never
	 * replaces the exception already in flight.
	 */
	private void releaseConnection(Connection connection) {
		if (transactionConnection != null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException ignore) {
		}
	}

	/**
	 * tryResolve makes the Connection optional, so without a registered connection every call runs
	 * on its own pooled connection.
	 */
	public TransactionRepository(ServiceLocator locator) {
		this(
			locator.tryResolve(Connection.class),
			locator.resolve(DataSource.class),
			locator.resolve(QueryProvider.class),
			locator.resolve(TransactionConverter.class),
			locator);
	}

	/**
	 * Returns the specification unchanged; query passes every filter through this method.
	 */
	public static Specification<Transaction> rewriteSpecificationToLambda(Specification<Transaction> specification) {
		return specification;
	}

	/**
	 * The query is built over transactionConnection, which is null when none was supplied; a null
	 * specification yields the unfiltered query.
	 */
	public Query<Transaction> query(Specification<Transaction> specification) {
		@SuppressWarnings("unchecked")
		Query<Transaction> result = queryProvider.query(transactionConnection, locator, Transaction.class);
		if (specification != null) {
			result = result.filter(rewriteSpecificationToLambda(specification));
		}
		return result;
	}

	/**
	 * Column 1 of each row holds a whole record as text; the reader parses it and the converter
	 * builds a Transaction, appended to the given list in row order.
	 */
	private List<Transaction> readFromDb(PreparedStatement ps, List<Transaction> result) throws SQLException, IOException {
		try (ResultSet rs = ps.executeQuery();
				PostgresReader reader = PostgresReader.create(locator)) {
			while (rs.next()) {
				reader.process(rs.getString(1));
				result.add(converter.from(reader));
			}
		}
		return result;
	}

	/**
	 * With a specification, skip and limit are set on the Query, which runs the query itself; the
	 * connection taken here is still released in the finally block. Without one, plain SQL is run
	 * on that connection.
	 */
	public List<Transaction> search(Specification<Transaction> specification, Integer limit, Integer skip) {
		Connection connection = getConnection();
		try {
			if (specification != null) {
				Query<Transaction> query = query(specification);
				if (skip != null) {
					query = query.skip(skip);
				}
				if (limit != null) {
					query = query.limit(limit);
				}
				try {
					return query.list();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			// LIMIT comes before OFFSET as PostgreSQL requires; for example limit 10 and skip 20
			// give "... r LIMIT 10 OFFSET 20".
			String query = "SELECT r FROM \"test\".\"Transaction_entity\" r";
			if (limit != null) {
				query += " LIMIT " + Integer.toString(limit);
			}
			if (skip != null) {
				query += " OFFSET " + Integer.toString(skip);
			}
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				return readFromDb(ps, new ArrayList<>());
			} catch (SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		} finally {
			releaseConnection(connection);
		}
	}

	/**
	 * The matching rows are aggregated into a single array column, so this fragment fills one
	 * value of the bulk result, which the returned function decodes after the combined statement
	 * runs. Negative limit or skip values are left out of the SQL.
	 */
	public BiFunction<ResultSet, Integer, List<Transaction>> search(BulkReaderQuery bulkQuery, Specification<Transaction> specification, Integer limit, Integer skip) {
		PostgresReader reader = bulkQuery.getReader();
		StringBuilder iQuery = bulkQuery.getBuilder();
		if (specification == null) {
			iQuery.append("SELECT array_agg(_r) FROM (SELECT _r FROM \"test\".\"Transaction_entity\" _r");
			if (limit != null && limit >= 0) {
				iQuery.append(" LIMIT ");
				iQuery.append(Integer.toString(limit));
			}
			if (skip != null && skip >= 0) {
				iQuery.append(" OFFSET ");
				iQuery.append(Integer.toString(skip));
			}
			iQuery.append(") _sq");
			return (rs, index) -> {
				try {
					String result = rs.getString(index);
					// array_agg over no rows yields NULL, and a two-character value such as the
					// empty array literal {} also means no rows, so each case returns an empty
					// list.
					if (result == null || result.length() == 0 || result.length() == 2) {
						return new ArrayList<>(0);
					}
					reader.process(result);
					// ArrayTuple.parse reads the array from position 0 and applies converter::from
					// to each element.
					return ArrayTuple.parse(reader, 0, converter::from);
				} catch (SQLException | IOException e) {
					throw new RuntimeException(e);
				}
			};
		}
		// With a specification only a placeholder column is added; the returned function ignores
		// the result set and runs a separate search.
		iQuery.append("SELECT 0");
		return (rs, index) -> search(specification, limit, skip);
	}

	public long count(Specification<Transaction> specification) {
		Connection connection = getConnection();
		try {
			if (specification != null) {
				try {
					return query(specification).count();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			String query = "SELECT COUNT(*) FROM \"test\".\"Transaction_entity\" r";
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				try (ResultSet rs = ps.executeQuery()) {
					// COUNT(*) returns exactly one row, so next() is called without checking its
					// result.
					rs.next();
					return rs.getLong(1);
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} finally {
			releaseConnection(connection);
		}
	}

	/**
	 * The unfiltered case counts in SQL and reads the long at the given column; the filtered case
	 * adds a placeholder and counts through a separate Query when the function is applied.
	 */
	public BiFunction<ResultSet, Integer, Long> count(BulkReaderQuery bulkQuery, Specification<Transaction> specification) {
		StringBuilder iQuery = bulkQuery.getBuilder();
		if (specification == null) {
			iQuery.append("SELECT count(*) FROM \"test\".\"Transaction_entity\" r");
			return (rs, index) -> {
				try {
					return rs.getLong(index);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			};
		}
		iQuery.append("SELECT 0");
		return (rs, index) -> {
			try {
				return query(specification).count();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		};
	}

	public boolean exists(Specification<Transaction> specification) {
		Connection connection = getConnection();
		try {
			if (specification != null) {
				try {
					return query(specification).any();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			String query = "SELECT exists(SELECT * FROM \"test\".\"Transaction_entity\" r";
			// The closing parenthesis of exists( is added here, completing the subquery.
			try (PreparedStatement ps = connection.prepareStatement(query + ")")) {
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					return rs.getBoolean(1);
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		} finally {
			releaseConnection(connection);
		}
	}

	public BiFunction<ResultSet, Integer, Boolean> exists(BulkReaderQuery bulkQuery, Specification<Transaction> specification) {
		StringBuilder iQuery = bulkQuery.getBuilder();
		if (specification == null) {
			// The fragment is the exists expression itself, and the returned function reads its
			// boolean from the given column index.
			iQuery.append("exists(SELECT * FROM \"test\".\"Transaction_entity\" r)");
			return (rs, index) -> {
				try {
					return rs.getBoolean(index);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			};
		}
		iQuery.append("SELECT 0");
		return (rs, index) -> {
			try {
				return query(specification).any();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * Nothing to release, because each operation returns its own connection before it finishes.
	 */
	@Override
	public void close() throws IOException {
	}

	/**
	 * Every URI is parsed as a long before a connection is taken, so a bad value fails fast with
	 * an IllegalArgumentException naming it; for {"1", "x"} the error names "x" and no query runs.
	 */
	public List<Transaction> find(String uris[]) {
		long[] ids = new long[uris.length];
		for (int i = 0; i < uris.length; i++) {
			try {
				ids[i] = Long.parseLong(uris[i]);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Invalid URI value found: " + uris[i], ex);
			}
		}
		Connection connection = getConnection();
		try {
			return find(ids, connection);
		} finally {
			releaseConnection(connection);
		}
	}

	public Optional<Transaction> find(String uri) {
		long id;
		try {
			id = Long.parseLong(uri);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Invalid URI value found: " + uri, ex);
		}
		Connection connection = getConnection();
		try {
			return find(id, connection);
		} finally {
			releaseConnection(connection);
		}
	}

	/**
	 * All ids travel as one int8[] parameter matched with = ANY(?), so any number of ids takes one
	 * round trip. Rows come back in database order, ids with no row are simply absent, and each
	 * row appears once however often its id repeats. The caller owns the connection.
	 */
	public List<Transaction> find(long[] ids, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("SELECT _r FROM \"test\".\"Transaction_entity\" _r WHERE _r.\"ID\" = ANY(?)")) {
			try (PostgresReader pr = PostgresReader.create(locator)) {
				PGobject idArray = new PGobject();
				idArray.setType("int8[]");
				// The ids are encoded as PostgreSQL array text and sent typed as int8[].
				idArray.setValue(ArrayTuple.create(ids, LongConverter::toTuple).buildTuple(false));
				ps.setObject(1, idArray);
				List<Transaction> result = new ArrayList<>(ids.length);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						pr.process(rs.getString(1));
						result.add(converter.from(pr));
					}
				}
				return result;
			} catch (SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads at most the first row; no row gives an empty Optional.
	 */
	public Optional<Transaction> find(long id, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("SELECT _r FROM \"test\".\"Transaction_entity\" _r WHERE _r.\"ID\" = ?")) {
			try (PostgresReader pr = PostgresReader.create(locator)) {
				ps.setLong(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						pr.process(rs.getString(1));
						return Optional.of(converter.from(pr));
					} else {
						return Optional.empty();
					}
				}
			} catch (SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null uri adds only a placeholder, and its decoder always returns empty. argumentIndex is
	 * read before addArgument so the binder targets the position of this fragment's ? in the
	 * combined statement.
	 */
	public BiFunction<ResultSet, Integer, Optional<Transaction>> find(BulkReaderQuery bulkReader, final String uri) {
		PostgresReader pr = bulkReader.getReader();
		StringBuilder iQuery = bulkReader.getBuilder();
		int argumentIndex = bulkReader.getArgumentIndex();
		if (uri == null) {
			iQuery.append("SELECT 0");
			return (rs, index) -> Optional.empty();
		}
		long id;
		try {
			id = Long.parseLong(uri);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Invalid URI value found: " + uri, ex);
		}
		iQuery.append("SELECT _r FROM \"test\".\"Transaction_entity\" _r WHERE _r.\"ID\" = ?");
		// The binder runs later, when the bulk statement is prepared, and sets the parsed id at
		// the captured position.
		bulkReader.addArgument(statement -> {
			try {
				statement.setLong(argumentIndex, id);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		return (rs, index) -> {
			try {
				String result = rs.getString(index);
				if (result == null) {
					return Optional.empty();
				}
				pr.process(result);
				return Optional.of(converter.from(pr));
			} catch (SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * Parses every URI while the fragment is built, so a bad value fails before the bulk statement
	 * runs; matching rows come back as one aggregated array.
	 */
	public BiFunction<ResultSet, Integer, List<Transaction>> find(BulkReaderQuery bulkReader, final String[] uris) {
		PostgresReader pr = bulkReader.getReader();
		PostgresWriter pw = bulkReader.getWriter();
		StringBuilder iQuery = bulkReader.getBuilder();
		int argumentIndex = bulkReader.getArgumentIndex();
		if (uris == null || uris.length == 0) {
			iQuery.append("SELECT 0");
			return (rs, index) -> new ArrayList<>(0);
		}
		iQuery.append("SELECT array_agg(_r) FROM \"test\".\"Transaction_entity\" _r WHERE _r.\"ID\" = ANY(?)");
		long[] ids = new long[uris.length];
		for (int i = 0; i < uris.length; i++) {
			try {
				ids[i] = Long.parseLong(uris[i]);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Invalid URI value found: " + uris[i], ex);
			}
		}
		bulkReader.addArgument(statement -> {
			try {
				PGobject idArray = new PGobject();
				idArray.setType("int8[]");
				// pw is shared through the BulkReaderQuery, so it is reset before the id array is
				// written into it.
				pw.reset();
				ArrayTuple.create(ids, LongConverter::toTuple).buildTuple(pw, false);
				idArray.setValue(pw.toString());
				statement.setObject(argumentIndex, idArray);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		return (rs, index) -> {
			try {
				String result = rs.getString(index);
				if (result == null || result.length() == 0 || result.length() == 2) {
					return new ArrayList<>(0);
				}
				pr.process(result);
				return ArrayTuple.parse(pr, 0, converter::from);
			} catch (SQLException | IOException e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * Static hooks shared by every instance and set through __setupPersist; persist calls each of
	 * them without a null check.
	 */
	private static BiConsumer<Collection<Transaction>, PostgresWriter> insertLoop;
	private static BiConsumer<List<Transaction>, List<Transaction>> updateLoop;
	private static Consumer<Collection<Transaction>> deleteLoop;
	private static Function<Transaction, Transaction> trackChanges;

	public static void __setupPersist(
			BiConsumer<Collection<Transaction>, PostgresWriter> insertLoop,
			BiConsumer<List<Transaction>, List<Transaction>> updateLoop,
			Consumer<Collection<Transaction>> deleteLoop,
			Function<Transaction, Transaction> trackChanges) {
		TransactionRepository.insertLoop = insertLoop;
		TransactionRepository.updateLoop = updateLoop;
		TransactionRepository.deleteLoop = deleteLoop;
		TransactionRepository.trackChanges = trackChanges;
	}

	/**
	 * Shared empty result returned when nothing is inserted.
	 */
	private static final String[] EMPTY_URI = new String[0];

	/**
	 * Sends everything in one call to persist_Transaction with four array parameters: inserted
	 * rows, original rows, changed rows and deleted rows; an absent or empty group goes as SQL
	 * NULL. Returns the inserted URIs in iteration order.
	 */
	public String[] persist(
			Collection<Transaction> inserted,
			Collection<Map.Entry<Transaction, Transaction>> updated,
			Collection<Transaction> deleted) throws IOException {
		Connection connection = getConnection();
		try (PreparedStatement ps = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"test\".\"persist_Transaction\"(?, ?, ?, ?)")) {
			try (PostgresWriter pw = PostgresWriter.create()) {
				String[] uris;
				if (inserted != null && !inserted.isEmpty()) {
					// Sequence ids are assigned on the same connection before insertLoop runs and
					// before serialization, so both see the assigned ids.
					assignSequenceID.accept(inserted, connection);
					insertLoop.accept(inserted, pw);
					pw.reset();
					PostgresTuple pt = ArrayTuple.create(inserted, converter::to);
					PGobject pi = new PGobject();
					pi.setType("\"test\".\"Transaction_entity\"[]");
					pw.reset();
					pt.buildTuple(pw, false);
					pi.setValue(pw.toString());
					ps.setObject(1, pi);
					pw.reset();
					uris = new String[inserted.size()];
					int i = 0;
					for (Transaction m : inserted) {
						uris[i++] = m.getURI();
						// trackChanges runs for each inserted entity after its URI is read; its
						// return value is not used here.
						trackChanges.apply(m);
					}
				} else {
					ps.setArray(1, null);
					uris = EMPTY_URI;
				}
				if (updated != null && !updated.isEmpty()) {
					List<Transaction> init = new ArrayList<>(updated.size());
					List<Transaction> changed = new ArrayList<>(updated.size());
					Map<String, Integer> toFind = new HashMap<>();
					int index = 0;
					// The original is the entry key when present, otherwise whatever trackChanges
					// returns for the new value; trackChanges runs on the new value in both cases.
					// If no original results, its URI is recorded with its list position for a
					// database lookup.
					for (Map.Entry<Transaction, Transaction> m : updated) {
						Transaction mt = trackChanges.apply(m.getValue());
						if (m.getKey() != null) {
							mt = m.getKey();
						}
						init.add(mt);
						if (mt == null) {
							toFind.put(m.getValue().getURI(), index);
						}
						changed.add(m.getValue());
						index += 1;
					}
					if (!toFind.isEmpty()) {
						// For example, entries at positions 0 and 2 without originals give toFind
						// {uriA: 0, uriC: 2}, and the rows found replace init[0] and init[2]. URIs
						// with no row leave null in init, and a repeated URI keeps only its last
						// position.
						List<Transaction> found = find(toFind.keySet().toArray(new String[toFind.size()]));
						for (Transaction m : found) {
							init.set(toFind.get(m.getURI()), m);
						}
					}
					updateLoop.accept(init, changed);
					PostgresTuple pi = ArrayTuple.create(init, converter::to);
					PostgresTuple pu = ArrayTuple.create(changed, converter::to);
					PGobject oi = new PGobject();
					PGobject ou = new PGobject();
					oi.setType("\"test\".\"Transaction_entity\"[]");
					ou.setType("\"test\".\"Transaction_entity\"[]");
					// pw is empty here, either fresh or reset after the inserted part, so oi gets
					// only the original rows.
					pi.buildTuple(pw, false);
					oi.setValue(pw.toString());
					pw.reset();
					pu.buildTuple(pw, false);
					ou.setValue(pw.toString());
					pw.reset();
					ps.setObject(2, oi);
					ps.setObject(3, ou);
				} else {
					ps.setArray(2, null);
					ps.setArray(3, null);
				}
				if (deleted != null && !deleted.isEmpty()) {
					deleteLoop.accept(deleted);
					PostgresTuple pd = ArrayTuple.create(deleted, converter::to);
					PGobject od = new PGobject();
					od.setType("\"test\".\"Transaction_entity\"[]");
					pd.buildTuple(pw, false);
					od.setValue(pw.toString());
					ps.setObject(4, od);
				} else {
					ps.setArray(4, null);
				}
				// The stored function returns one row whose first column is an error message, or
				// null on success.
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					String err = rs.getString(1);
					if (err != null) {
						throw new IOException(err);
					}
					return uris;
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			releaseConnection(connection);
		}
	}

	/**
	 * Runs insert_Transaction with a one-element array after assigning its sequence id; insertLoop
	 * is optional here but assignSequenceID and trackChanges are called unchecked. The statement
	 * runs with execute and its result is not read.
	 */
	@Override
	public String insert(Transaction entity) throws IOException {
		Connection connection = getConnection();
		try (PreparedStatement ps = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"test\".\"insert_Transaction\"(ARRAY[?])")) {
			try (PostgresWriter pw = PostgresWriter.create()) {
				List<Transaction> list = Collections.singletonList(entity);
				assignSequenceID.accept(list, connection);
				if (insertLoop != null) {
					insertLoop.accept(list, pw);
				}
				pw.reset();
				PostgresTuple pt = converter.to(entity);
				PGobject pi = new PGobject();
				pi.setType("\"test\".\"Transaction_entity\"");
				pw.reset();
				pt.buildTuple(pw, false);
				pi.setValue(pw.toString());
				ps.setObject(1, pi);
				ps.execute();
				trackChanges.apply(entity);
				return entity.getURI();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			releaseConnection(connection);
		}
	}

	/**
	 * The original comes from the argument, else from trackChanges, else from the database;
	 * find(...).get() throws NoSuchElementException when no row has the updated entity's URI. A
	 * non-null error text from the stored function becomes an IOException.
	 */
	@Override
	public void update(Transaction original, Transaction updated) throws IOException {
		Connection connection = getConnection();
		try (PreparedStatement ps = connection.prepareStatement("/*NO LOAD BALANCE*/SELECT \"test\".\"update_Transaction\"(ARRAY[?], ARRAY[?])")) {
			try (PostgresWriter pw = PostgresWriter.create()) {
				Transaction mt = original;
				if (mt == null) {
					mt = trackChanges.apply(updated);
				} else {
					trackChanges.apply(updated);
				}
				if (mt == null) {
					mt = find(updated.getURI()).get();
				}
				List<Transaction> init = Collections.singletonList(mt);
				List<Transaction> changed = Collections.singletonList(updated);
				if (updateLoop != null) {
					updateLoop.accept(init, changed);
				}
				PostgresTuple pi = converter.to(mt);
				PostgresTuple pu = converter.to(updated);
				PGobject oi = new PGobject();
				PGobject ou = new PGobject();
				oi.setType("\"test\".\"Transaction_entity\"");
				ou.setType("\"test\".\"Transaction_entity\"");
				pi.buildTuple(pw, false);
				oi.setValue(pw.toString());
				pw.reset();
				pu.buildTuple(pw, false);
				ou.setValue(pw.toString());
				ps.setObject(1, oi);
				ps.setObject(2, ou);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					String err = rs.getString(1);
					if (err != null) {
						throw new IOException(err);
					}
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			releaseConnection(connection);
		}
	}

	/**
	 * Set through __setupSequenceID and called by insert and persist before they serialize rows.
	 */
	private static BiConsumer<Collection<Transaction>, Connection> assignSequenceID;

	public static void __setupSequenceID(BiConsumer<Collection<Transaction>, Connection> assignSequenceID) {
		TransactionRepository.assignSequenceID = assignSequenceID;
	}
}
