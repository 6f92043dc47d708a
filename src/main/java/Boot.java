/*
 * Builds a Revenj service locator on a pooled PostgreSQL data source and registers the converter,
 * repository factories and Jinq query metadata for the Transaction type. The static configure
 * overloads gather properties, pick credentials and pass the data source to Revenj.setup with this
 * class as its only system aspect. The instance configure(Container) reads column metadata from
 * the database before it builds the TransactionConverter, so the database must be reachable during
 * setup.
 */
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.ds.PGPoolingDataSource;
import org.revenj.Revenj;
import org.revenj.extensibility.Container;
import org.revenj.extensibility.PluginLoader;
import org.revenj.extensibility.SystemAspect;
import org.revenj.patterns.Generic;
import org.revenj.patterns.PersistableRepository;
import org.revenj.patterns.Repository;
import org.revenj.patterns.SearchableRepository;
import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.BulkRepository;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.jinq.JinqMetaModel;

import test.Transaction;
import test.converters.TransactionConverter;
import test.repositories.TransactionRepository;

public class Boot implements SystemAspect {

    /**
     * The properties file is looked up relative to the working directory. When it is missing or is
     * not a regular file, an empty Properties is passed on, so no user or password is set on the
     * data source.
     */
    public static ServiceLocator configure(String dbUrl) throws IOException {
        Properties properties = new Properties();
        File props = new File("revenj.properties");
        if (props.exists() && props.isFile()) {
            properties.load(new FileReader(props));
        }
        return configure(dbUrl, properties);
    }

    /**
     * Empty strings count as absent. For example, revenj.user="" with user="app" sets the user
     * "app". When neither property has a value, setUser is never called; the password follows the
     * same rule.
     */
    public static ServiceLocator configure(String dbUrl, Properties properties) throws IOException {
        PGPoolingDataSource postgres = new PGPoolingDataSource();
        postgres.setUrl(dbUrl);
        // "revenj."-prefixed credentials take precedence over the plain ones
        String user = properties.getProperty("user");
        String revenjUser = properties.getProperty("revenj.user");
        if (revenjUser != null && revenjUser.length() > 0) {
            postgres.setUser(revenjUser);
        } else if (user != null && user.length() > 0) {
            postgres.setUser(user);
        }
        String password = properties.getProperty("password");
        String revenjPassword = properties.getProperty("revenj.password");
        if (revenjPassword != null && revenjPassword.length() > 0) {
            postgres.setPassword(revenjPassword);
        } else if (password != null && password.length() > 0) {
            postgres.setPassword(password);
        }
        // The aspect list holds only a new Boot instance, so configure(Container) below is the
        // single registration step supplied from here.
        return Revenj.setup(
                postgres,
                properties,
                Optional.empty(),
                Collections.<SystemAspect>singletonList(new Boot()).iterator());
    }

    /**
     * Each result row becomes one ColumnInfo, read by column label, so the query must return all
     * eight named columns. An empty result yields an empty list. Try-with-resources closes the
     * result set, statement and connection even when reading a row throws.
     */
    private List<ObjectConverter.ColumnInfo> loadColumnsInfo(Container container, String query) throws SQLException {
        List<ObjectConverter.ColumnInfo> columns = new ArrayList<>();
        try (Connection conn = container.resolve(DataSource.class).getConnection();
             Statement st = conn.createStatement();
             ResultSet r = st.executeQuery(query)) {
            while (r.next()) {
                columns.add(new ObjectConverter.ColumnInfo(
                        r.getString("type_schema"),
                        r.getString("type_name"),
                        r.getString("column_name"),
                        r.getString("column_schema"),
                        r.getString("column_type"),
                        r.getShort("column_index"),
                        r.getBoolean("is_not_null"),
                        r.getBoolean("is_ngs_generated")));
            }
        }
        return columns;
    }

    @Override
    public void configure(Container container) throws IOException {
		// Any non-empty revenj.namespace stops setup with an IOException. A null or empty value
		// lets registration continue.
		String revenjNamespace = container.resolve(java.util.Properties.class).getProperty("revenj.namespace");
		if (revenjNamespace != null && revenjNamespace.length() > 0) {
			throw new IOException("Different namespace already defined in Properties file. Trying to add empty namespace. Found: " + revenjNamespace);
		}
        List<ObjectConverter.ColumnInfo> columns;
        try {
            // Any SQLException from this function call, whatever its cause, sends control to the
            // catalog query below.
            columns = loadColumnsInfo(container, "SELECT * FROM \"-NGS-\".load_type_info()");
        } catch (SQLException ex) {
            // fall back to reading column metadata straight from the system catalog
            try {
                // column_index is one plus the number of live, positive-numbered attributes that
                // come before this one, so dropped columns leave no gaps. For example, attnums 1
                // and 3 with 2 dropped get indices 1 and 2. Only tables, views and composite types
                // outside pg_* schemas and information_schema are included, ordered by schema,
                // type and index.
                columns = loadColumnsInfo(container, "SELECT \tns.nspname::varchar as type_schema, \tcl.relname::varchar as type_name, \tatr.attname::varchar as column_name, \tns_ref.nspname::varchar as column_schema, \ttyp.typname::varchar as column_type, \t(SELECT COUNT(*) + 1 \tFROM pg_attribute atr_ord \tWHERE \t\tatr.attrelid = atr_ord.attrelid \t\tAND atr_ord.attisdropped = false \t\tAND atr_ord.attnum > 0 \t\tAND atr_ord.attnum < atr.attnum)::smallint as column_index, \tatr.attnotnull as is_not_null, \tcoalesce(d.description LIKE 'NGS generated%', false) as is_ngs_generated FROM \tpg_attribute atr \tINNER JOIN pg_class cl ON atr.attrelid = cl.oid \tINNER JOIN pg_namespace ns ON cl.relnamespace = ns.oid \tINNER JOIN pg_type typ ON atr.atttypid = typ.oid \tINNER JOIN pg_namespace ns_ref ON typ.typnamespace = ns_ref.oid \tLEFT JOIN pg_description d ON d.objoid = cl.oid \t\t\t\t\t\t\t\tAND d.objsubid = atr.attnum WHERE \t(cl.relkind = 'r' OR cl.relkind = 'v' OR cl.relkind = 'c') \tAND ns.nspname NOT LIKE 'pg_%' \tAND ns.nspname != 'information_schema' \tAND atr.attnum > 0 \tAND atr.attisdropped = FALSE ORDER BY 1, 2, 6");
            } catch (SQLException e) {
                // Only the failure of this second query propagates. The first SQLException is
                // discarded.
                throw new IOException(e);
            }
        }
        JinqMetaModel jinqMetaModel = JinqMetaModel.configure(container);
        PluginLoader pluginLoader = container.resolve(PluginLoader.class);
        // The converter receives the column list for every type. The one instance is registered
        // both under its own class and under ObjectConverter<Transaction>, and it is configured
        // only after both registrations are made.
        TransactionConverter transactionConverter = new TransactionConverter(columns);
        container.registerInstance(TransactionConverter.class, transactionConverter, false);
        container.registerInstance(new Generic<ObjectConverter<Transaction>>() {}.type, transactionConverter, false);
        transactionConverter.configure(container);
        // Jinq queries on Transaction translate to this quoted relation. Each registerProperty
        // call ties a getter name to its quoted column.
        jinqMetaModel.registerDataSource(Transaction.class, "\"test\".\"Transaction_entity\"");
        jinqMetaModel.registerProperty(Transaction.class, "getURI", "\"URI\"", Transaction::getURI);
        jinqMetaModel.registerProperty(Transaction.class, "getID", "\"ID\"", Transaction::getID);
        container.register(TransactionRepository.class);
        // SearchableRepository, Repository, BulkRepository and PersistableRepository for
        // Transaction all resolve through the same TransactionRepository constructor reference.
        container.registerFactory(new Generic<SearchableRepository<Transaction>>() {}.type, TransactionRepository::new, false);
        container.registerFactory(new Generic<Repository<Transaction>>() {}.type, TransactionRepository::new, false);
        container.registerFactory(new Generic<BulkRepository<Transaction>>() {}.type, TransactionRepository::new, false);
        // The remaining getters map at, in, out and description to lowercase quoted columns.
        jinqMetaModel.registerProperty(Transaction.class, "getAt", "\"at\"", Transaction::getAt);
        jinqMetaModel.registerProperty(Transaction.class, "getIn", "\"in\"", Transaction::getIn);
        jinqMetaModel.registerProperty(Transaction.class, "getOut", "\"out\"", Transaction::getOut);
        jinqMetaModel.registerProperty(Transaction.class, "getDescription", "\"description\"", Transaction::getDescription);
        container.registerFactory(new Generic<PersistableRepository<Transaction>>() {}.type, TransactionRepository::new, false);
    }
}
