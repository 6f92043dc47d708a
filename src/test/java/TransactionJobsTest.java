/*
 * Tests the transaction repository and the other services the booted locator resolves, against a
 * live database. It covers insert, persist, find, update, delete, search, count and exists, bulk
 * reads, units of work and JSON. One locator and repository are built once in start and used by
 * most tests. Most tests make rows with their own descriptions and check only those, so leftover
 * rows do no harm; the two that count rows empty the table first with clear. The last tests check
 * what is refused: a set namespace, non-numeric URIs, updating a deleted row and bad setter
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.revenj.patterns.DataContext;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Repository;
import org.revenj.patterns.RepositoryBulkReader;
import org.revenj.patterns.SearchableRepository;
import org.revenj.patterns.ServiceLocator;
import org.revenj.patterns.UnitOfWork;
import org.revenj.serialization.Serialization;

import com.dslplatform.json.JsonReader;
import com.dslplatform.json.JsonWriter;

import test.Transaction;
import test.repositories.TransactionRepository;

// One test a job of shared/JOBS.md, then the rules and error paths, on the database of the "db.url" setting.
public class TransactionJobsTest {
	static final String DB_URL = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/backend?user=postgres");

	static ServiceLocator locator;
	static TransactionRepository repository;

	@BeforeClass
	public static void start() throws IOException {
		locator = Boot.configure(DB_URL);
		repository = locator.resolve(TransactionRepository.class);
	}

	static Transaction transaction(String in, String out, String description) {
		// PostgreSQL keeps timestamps to the microsecond, so the extra nanoseconds of now() would
		// be lost on the round trip and deepEquals in assertStored would then fail.
		OffsetDateTime at = OffsetDateTime.now(ZoneId.systemDefault()).truncatedTo(ChronoUnit.MICROS);
		// Amounts come from strings, so their scale is kept, e.g. "10.50" has scale 2; the setters
		// refuse three decimals.
		return new Transaction(at, new BigDecimal(in), new BigDecimal(out), description);
	}

	/**
	 * Reads the row back by URI and compares every field; a missing row makes get throw instead of
	 * failing the assertion.
	 */
	static void assertStored(Transaction expected) {
		Transaction found = repository.find(expected.getURI()).get();
		assertTrue(expected + " read back differs", expected.deepEquals(found));
	}

	/**
	 * search() with no arguments returns every row, so deleting them all empties the table.
	 */
	static void clear() throws IOException {
		repository.delete(repository.search());
	}

	@Test
	public void startRegistersTransactionServices() throws Exception {
		// A locator of its own, so this checks what configure registers, not only the shared one.
		ServiceLocator started = Boot.configure(DB_URL);
		Transaction t = transaction("1.00", "0.00", "start");
		started.resolve(TransactionRepository.class).insert(t);
		// The two-argument resolve asks for a generic interface with Transaction as its type
		// argument.
		Repository<Transaction> repo = started.resolve(Repository.class, Transaction.class);
		assertTrue(repo.find(t.getURI()).isPresent());
		SearchableRepository<Transaction> searchable = started.resolve(SearchableRepository.class, Transaction.class);
		String uri = t.getURI();
		// URIs are unique, so exactly one row matches.
		assertEquals(1, searchable.count(it -> it.getURI().equals(uri)));
	}

	@Test
	public void insertTakesIdsFromTheSequence() throws Exception {
		PersistableRepository<Transaction> repo = locator.resolve(PersistableRepository.class, Transaction.class);
		Transaction one = transaction("10.50", "0.00", "salary");
		Transaction two = transaction("0.00", "3.25", "coffee");
		Transaction three = transaction("0.00", "7.00", "");
		// insert of a single object returns the URI it gave that object.
		String uri = repo.insert(one);
		assertEquals(one.getURI(), uri);
		repo.insert(Arrays.asList(two, three));
		// Ids are expected to be consecutive, e.g. 41, 42, 43 for one, two and three.
		assertEquals(one.getID() + 1, two.getID());
		assertEquals(two.getID() + 1, three.getID());
		for (Transaction t : Arrays.asList(one, two, three)) {
			// The URI is the id as decimal text, e.g. id 42 gives "42".
			assertEquals(Long.toString(t.getID()), t.getURI());
			assertStored(t);
		}
	}

	@Test
	public void persistInsertsUpdatesAndDeletesInOneCall() throws IOException {
		Transaction changed = transaction("5.00", "0.00", "before");
		Transaction removed = transaction("0.00", "1.00", "removed");
		repository.insert(Arrays.asList(changed, removed));
		Transaction added = transaction("2.00", "0.00", "added");
		changed.setDescription("after");
		// The arguments are the rows to insert, the update pairs as (old, new), and the rows to
		// delete; the old value is null here, so only the new one is given.
		repository.persist(
				Collections.singletonList(added),
				Collections.singletonList(new AbstractMap.SimpleEntry<>(null, changed)),
				Collections.singletonList(removed));
		assertStored(added);
		assertStored(changed);
		assertFalse(repository.find(removed.getURI()).isPresent());
	}

	@Test
	public void findByUriAndThroughDataContext() throws IOException {
		Transaction one = transaction("1.10", "0.00", "one");
		Transaction two = transaction("2.20", "0.00", "two");
		repository.insert(Arrays.asList(one, two));
		assertStored(one);
		// The unknown "-1" is skipped rather than failing the call, which leaves 2 results.
		List<Transaction> both = repository.find(new String[] { one.getURI(), two.getURI(), "-1" });
		assertEquals(2, both.size());
		DataContext context = locator.resolve(DataContext.class);
		assertTrue(two.deepEquals(context.find(Transaction.class, two.getURI()).get()));
		assertFalse(repository.find("-1").isPresent());
	}

	@Test
	public void updateStoresNewValues() throws IOException {
		Transaction single = transaction("1.00", "0.00", "single");
		Transaction pairOne = transaction("2.00", "0.00", "pair one");
		Transaction pairTwo = transaction("3.00", "0.00", "pair two");
		repository.insert(Arrays.asList(single, pairOne, pairTwo));
		single.setIn(new BigDecimal("1.01"));
		repository.update(single);
		assertStored(single);
		Transaction original = repository.find(pairOne.getURI()).get();
		// A clone, so original keeps the stored values for the (old, new) form of update.
		Transaction changed = (Transaction) original.clone();
		changed.setOut(new BigDecimal("0.99"));
		repository.update(original, changed);
		assertStored(changed);
		pairOne.setDescription("pair one changed");
		pairTwo.setDescription("pair two changed");
		repository.update(Arrays.asList(pairOne, pairTwo));
		assertStored(pairOne);
		assertStored(pairTwo);
	}

	@Test
	public void deleteRemovesRows() throws IOException {
		Transaction one = transaction("1.00", "0.00", "gone");
		Transaction two = transaction("2.00", "0.00", "gone too");
		Transaction three = transaction("3.00", "0.00", "gone as well");
		repository.insert(Arrays.asList(one, two, three));
		repository.delete(one);
		repository.delete(Arrays.asList(two, three));
		assertTrue(repository.find(new String[] { one.getURI(), two.getURI(), three.getURI() }).isEmpty());
	}

	@Test
	public void searchCountAndExists() throws IOException {
		// Cleared first because the counts below include every row in the table.
		clear();
		assertFalse(repository.exists());
		repository.insert(Arrays.asList(transaction("0.00", "10.00", "small"), transaction("0.00", "90.00", "big"),
				transaction("0.00", "70.00", "bigger")));
		assertEquals(3, repository.search().size());
		assertEquals(2, repository.search(2).size());
		// No filter, limit 2, offset 2: of the 3 rows, 2 are skipped, which leaves 1.
		assertEquals(1, repository.search(null, 2, 2).size());
		assertEquals(3, repository.count());
		assertTrue(repository.exists());
		BigDecimal limit = new BigDecimal("50.00");
		// The out amounts 10.00, 90.00 and 70.00 against 50.00 give 90.00 and 70.00, so 2.
		assertEquals(2, repository.search(t -> t.getOut().compareTo(limit) > 0).size());
		assertEquals(2, repository.count(t -> t.getOut().compareTo(limit) > 0));
		assertFalse(repository.exists(t -> t.getDescription().equals("none")));
		// Only 10.00 is under 50.00, so the list holds just "small".
		List<Transaction> small = repository.query().filter(t -> t.getOut().compareTo(limit) < 0).list();
		assertEquals("small", small.get(0).getDescription());
		assertEquals(1, small.size());
	}

	@Test
	public void bulkReaderRunsQueuedReadsAtOnce() throws Exception {
		clear();
		RepositoryBulkReader reader = locator.resolve(RepositoryBulkReader.class);
		// A null specification means no filter; the read is only queued, and its Callable is read
		// after execute.
		Callable<Boolean> none = reader.exists(Transaction.class, null);
		reader.execute();
		assertFalse(none.call());
		Transaction one = transaction("1.00", "0.00", "bulk one");
		Transaction two = transaction("2.00", "0.00", "bulk two");
		repository.insert(Arrays.asList(one, two));
		// reset empties the queue; the five reads queued below all run in the next execute.
		reader.reset();
		Callable<Optional<Transaction>> found = reader.find(Transaction.class, one.getURI());
		Callable<List<Transaction>> both = reader.find(Transaction.class, new String[] { one.getURI(), two.getURI() });
		Callable<List<Transaction>> all = reader.search(Transaction.class);
		Callable<Long> count = reader.count(Transaction.class);
		Callable<Boolean> exists = reader.exists(Transaction.class, null);
		reader.execute();
		assertTrue(one.deepEquals(found.call().get()));
		assertEquals(2, both.call().size());
		assertEquals(2, all.call().size());
		assertEquals(2L, count.call().longValue());
		assertTrue(exists.call());
	}

	@Test
	public void unitOfWorkCommitsAndRollsBack() throws IOException {
		Transaction kept = transaction("1.00", "0.00", "committed");
		try (UnitOfWork uow = locator.resolve(UnitOfWork.class)) {
			uow.create(kept);
			uow.commit();
		}
		assertStored(kept);
		Transaction dropped = transaction("1.00", "0.00", "rolled back");
		try (UnitOfWork uow = locator.resolve(UnitOfWork.class)) {
			uow.create(dropped);
			// Inside the unit of work the row is already visible before commit.
			assertTrue(uow.find(Transaction.class, dropped.getURI()).isPresent());
			uow.rollback();
		}
		assertFalse(repository.find(dropped.getURI()).isPresent());
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		Transaction t = transaction("12.30", "0.00", "json");
		repository.insert(t);
		Serialization<String> json = locator.resolve(Serialization.class, String.class);
		String text = json.serialize(t);
		// Each field is written under its own name, including the URI and the ID.
		for (String field : new String[] { "\"URI\":", "\"ID\":", "\"at\":", "\"in\":", "\"out\":", "\"description\":" }) {
			assertTrue(text, text.contains(field));
		}
		assertTrue(t.deepEquals(json.deserialize(text, Transaction.class)));
		JsonWriter writer = new JsonWriter();
		t.serialize(writer, false);
		// The default Serialization gives the same text as serialize with minimal set to false.
		assertEquals(text, writer.toString());
		assertTrue(t.deepEquals(read(writer)));
	}

	/**
	 * Turns the written text into UTF-8 bytes and parses them, with the locator passed to the
	 * reader.
	 */
	static Transaction read(JsonWriter writer) throws IOException {
		byte[] bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
		return (Transaction) Transaction.deserialize(new JsonReader<>(bytes, locator));
	}

	// rules and error paths

	@Test
	public void minimalJsonLeavesOutZeroAmountsAndEmptyDescription() throws IOException {
		Transaction t = transaction("0.00", "4.50", "");
		repository.insert(t);
		JsonWriter writer = new JsonWriter();
		// With minimal set to true, zero amounts and an empty description are not written.
		t.serialize(writer, true);
		String text = writer.toString();
		assertFalse(text, text.contains("\"in\"") || text.contains("\"description\""));
		// 4.50 is written as 4.5; reading it back still gives an equal object, so the left-out
		// fields come back as zero and empty.
		assertTrue(text, text.contains("\"out\":4.5"));
		assertTrue(t.deepEquals(read(writer)));
	}

	@Test
	public void setNamespaceIsRefused() {
		Properties properties = new Properties();
		// configure refuses any namespace and throws an IOException whose message contains the
		// value given.
		properties.setProperty("revenj.namespace", "other");
		try {
			Boot.configure(DB_URL, properties);
			fail("namespace accepted");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("other"));
		}
	}

	@Test
	public void revenjUserWinsOverUser() throws IOException {
		Properties properties = new Properties();
		properties.setProperty("user", "no_such_role");
		properties.setProperty("revenj.user", "postgres");
		// Removes user from the URL, e.g. "...backend?user=postgres" becomes "...backend", so only
		// the two properties name a user. count works only if revenj.user is used over the role
		// that does not exist.
		String url = DB_URL.replaceAll("[?&]user=[^&]*", "");
		ServiceLocator started = Boot.configure(url, properties);
		started.resolve(TransactionRepository.class).count();
	}

	@Test
	public void nonNumericUriIsRefused() {
		try {
			// URIs must be numeric, and one bad entry in an array also makes the whole call fail.
			repository.find("abc");
			fail("non-numeric URI accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			repository.find(new String[] { "1", "abc" });
			fail("non-numeric URI accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void updateOfMissingRowFailsWithDatabaseMessage() throws IOException {
		Transaction t = transaction("1.00", "0.00", "missing");
		repository.insert(t);
		// Deleted before the update, so no row matches and the database error comes back as an
		// IOException.
		repository.delete(t);
		t.setDescription("changed");
		try {
			repository.update(t);
			fail("update of a missing row accepted");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Unable to find Transaction"));
		}
	}

	@Test
	public void settersRefuseNullAndThreeDecimals() {
		Transaction t = new Transaction();
		// Each setter runs on its own; null is refused, and so are three decimals even for a small
		// value, e.g. "0.005" has scale 3.
		for (Runnable set : Arrays.<Runnable>asList(() -> t.setAt(null), () -> t.setIn(null), () -> t.setOut(null),
				() -> t.setDescription(null), () -> t.setIn(new BigDecimal("1.001")),
				() -> t.setOut(new BigDecimal("0.005")))) {
			try {
				set.run();
				fail("value accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
