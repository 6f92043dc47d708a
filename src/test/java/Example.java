/*
 * Starts the back end on the database named by the db.url system property, or on a local
 * PostgreSQL URL if none is set. It then inserts a salary and a rent transaction in one call,
 * reads the salary back by its URI and prints every stored transaction whose outgoing amount is
 * over 100.00.
 */
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Arrays;

import org.revenj.patterns.ServiceLocator;

import test.Transaction;
import test.repositories.TransactionRepository;

// The caller's part: start the back end, store two transactions, read them back.
public class Example {
	public static void main(String[] args) throws Exception {
		String dbUrl = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/backend?user=postgres");
		ServiceLocator locator = Boot.configure(dbUrl);
		TransactionRepository repository = locator.resolve(TransactionRepository.class);

		Transaction salary = new Transaction(OffsetDateTime.now(), new BigDecimal("2500.00"), new BigDecimal("0.00"), "salary");
		Transaction rent = new Transaction(OffsetDateTime.now(), new BigDecimal("0.00"), new BigDecimal("900.00"), "rent");
		repository.insert(Arrays.asList(salary, rent));
		// The URIs are read only after insert, which fills them in on the given objects.
		System.out.println("inserted: " + salary.getURI() + ", " + rent.getURI());

		// find returns an Optional, so get throws if the row is not there.
		Transaction found = repository.find(salary.getURI()).get();
		System.out.println("found " + found.getURI() + ": " + found.getDescription() + " in " + found.getIn() + " at " + found.getAt());

		BigDecimal limit = new BigDecimal("100.00");
		// With the two rows here, rent (900.00 out) passes and salary (0.00 out) does not; rows
		// left in the table by earlier runs are listed too.
		for (Transaction t : repository.search(t -> t.getOut().compareTo(limit) > 0)) {
			System.out.println("out over " + limit + ": " + t.getURI() + " " + t.getDescription() + " " + t.getOut());
		}
	}
}
