/*
 * Tests the ExtendMongoRepository implementation, RouteCollector and OpLoggerAspect against an
 * in-memory MongoDB server inside a small Spring context. Config builds a MongoTemplate whose
 * converter writes no type key, enables repositories for the nested interfaces with
 * ExtendMongoRepositoryImpl as their base class, and proxies BookService so its @OpLogger methods
 * write log documents. clean drops the books, uids, apiaccesses and userlogs collections before
 * each test, so uid counters restart at 1 and every test begins with empty collections. Book
 * carries @IdTable with a name, which uid counters need; Plain and Unnamed are expected to fail
 * there.
 */
package cn.draleto.tower.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.draleto.tower.beans.FormInput;
import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.beans.QueryOperator;
import cn.draleto.tower.beans.QueryParams;
import cn.draleto.tower.beans.SimplePage;
import cn.draleto.tower.beans.annotation.IdTable;
import cn.draleto.tower.beans.annotation.QueryOperand;
import cn.draleto.tower.beans.enums.AccessEnum;
import cn.draleto.tower.core.annotation.OpInput;
import cn.draleto.tower.core.annotation.OpLogger;
import cn.draleto.tower.core.annotation.OpTarget;
import cn.draleto.tower.core.annotation.support.OpLoggerAspect;
import cn.draleto.tower.core.repositories.ExtendMongoRepository;
import cn.draleto.tower.core.repositories.ExtendMongoRepositoryImpl;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.PathBuilder;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultMongoTypeMapper;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Mongo support of tower-core against an in-memory MongoDB server, configured as a service configures it.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = MongoSupportTest.Config.class)
public class MongoSupportTest {

    /**
     * considerNestedRepositories is needed because the repository interfaces are nested inside
     * this test class.
     */
    @Configuration
    @EnableAspectJAutoProxy
    @EnableMongoRepositories(basePackageClasses = MongoSupportTest.class, considerNestedRepositories = true,
            repositoryBaseClass = ExtendMongoRepositoryImpl.class)
    static class Config {
        /**
         * destroyMethod makes Spring call shutdown on the server when the context closes.
         */
        @Bean(destroyMethod = "shutdown")
        MongoServer mongoServer() {
            return new MongoServer(new MemoryBackend());
        }

        /** Without the _class type key, as services using this library configure their template. */
        @Bean
        MongoTemplate mongoTemplate(MongoServer server) {
            // bind starts the server on a local address, and the client connects to it.
            SimpleMongoDbFactory factory = new SimpleMongoDbFactory(new MongoClient(new ServerAddress(server.bind())), "test");
            MappingMongoConverter converter = new MappingMongoConverter(new DefaultDbRefResolver(factory), new MongoMappingContext());
            // A null type key stops the converter from writing a _class field, so stored documents
            // hold only the entity's own fields.
            converter.setTypeMapper(new DefaultMongoTypeMapper(null));
            // Called by hand because the converter is built inside this method rather than as a
            // bean, so Spring does not initialise it.
            converter.afterPropertiesSet();
            return new MongoTemplate(factory, converter);
        }

        @Bean
        OpLoggerAspect opLoggerAspect(MongoTemplate template) {
            return new OpLoggerAspect(template);
        }

        @Bean
        BookService bookService() {
            return new BookService();
        }
    }

    public static class Info {
        public String a;
        public String b;
    }

    @org.springframework.data.mongodb.core.mapping.Document("books")
    @IdTable(name = "book")
    public static class Book {
        /**
         * Mongo's _id; uid is the separate number handed out by the counter.
         */
        @Id
        public String id;
        public Integer uid;
        public String title;
        public Integer pages;
        public Info info;
        public List<String> tags;
        public AccessEnum access;
        public Date created;
        public Date updated;
    }

    public static class BookForm implements FormInput {
        public String title;
        public Info info;
        public List<String> tags;
    }

    public static class BookQuery extends QueryParams {
        @QueryOperand(QueryOperator.GTE)
        public Integer pages;
    }

    @org.springframework.data.mongodb.core.mapping.Document("plain")
    public static class Plain {
        @Id
        public String id;
    }

    @org.springframework.data.mongodb.core.mapping.Document("unnamed")
    @IdTable
    public static class Unnamed {
        @Id
        public String id;
    }

    public interface BookRepository extends ExtendMongoRepository<Book, String> {
    }

    public interface PlainRepository extends ExtendMongoRepository<Plain, String> {
    }

    public interface UnnamedRepository extends ExtendMongoRepository<Unnamed, String> {
    }

    public static class BookService {
        @OpLogger(Book.class)
        public void rename(@OpTarget Integer uid, @OpInput String title, UserContext user) {
        }

        /**
         * isDelete makes the logged action 'delete', and msg is expected to appear as a remark in
         * the detail.
         */
        @OpLogger(value = Book.class, isDelete = true, msg = "批量删除")
        public void remove(@OpTarget List<Integer> uids, UserContext user) {
        }

        @OpLogger(Book.class)
        public Book create(BookForm form, UserContext user) {
            Book book = new Book();
            book.uid = 77;
            return book;
        }

        @OpLogger(Book.class)
        public void touch(@OpTarget Integer uid) {
        }

        /**
         * Returns null with no target, and operationLog expects no log entry for it.
         */
        @OpLogger(Book.class)
        public Book nothing(UserContext user) {
            return null;
        }
    }

    @Autowired
    private MongoTemplate template;
    @Autowired
    private BookRepository books;
    @Autowired
    private PlainRepository plains;
    @Autowired
    private UnnamedRepository unnamed;
    @Autowired
    private BookService bookService;

    /**
     * Querydsl path used to build predicates on Book fields by name; 'book' is only the root
     * variable's name.
     */
    private final PathBuilder<Book> book = new PathBuilder<>(Book.class, "book");

    @Before
    public void clean() {
        template.dropCollection("books");
        template.dropCollection("uids");
        template.dropCollection("apiaccesses");
        template.dropCollection("userlogs");
    }

    /**
     * Takes a uid from the counter before saving, so books get 1, 2, 3 and so on within a test.
     */
    private Book saveBook(String title, int pages, String... tags) {
        Book b = new Book();
        b.uid = books.nextUid();
        b.title = title;
        b.pages = pages;
        b.tags = Arrays.asList(tags);
        b.info = new Info();
        b.info.a = "a-" + title;
        b.info.b = "b-" + title;
        return books.save(b);
    }

    /**
     * Reads the raw stored document, so assertions see fields exactly as written, explicit nulls
     * included.
     */
    private Document stored(int uid) {
        return template.findOne(Query.query(Criteria.where("uid").is(uid)), Document.class, "books");
    }

    @Test
    public void uidCounters() {
        // The Integer and Long variants share one counter, each call taking the next value.
        assertEquals(Integer.valueOf(1), books.nextUid());
        assertEquals(Long.valueOf(2), books.nextLongUid());
        assertEquals(Arrays.asList(3, 4, 5), books.nextUid(3));
        assertEquals(Arrays.asList(6L, 7L), books.nextLongUid(2));
        // nextUid(false) goes to the stored counter like the plain call, giving 8.
        assertEquals(Integer.valueOf(8), books.nextUid(false));
        // a batch reserves 1000 ids and hands them out from the cache
        assertEquals(Integer.valueOf(9), books.nextUid(true));
        assertEquals(Integer.valueOf(10), books.nextUid(true));
        // After the batch the stored counter sits at 1008: the earlier 8 plus the 1000 values 9 to
        // 1008 reserved at once.
        assertEquals(1008, ((Number) template.findOne(new Query(), Document.class, "uids").get("uid")).intValue());
        // Unbatched use continues past the reserved block and gets 1009, while 11 to 1008 stay
        // cached for batched calls.
        assertEquals(Long.valueOf(1009), books.nextLongUid(false));
        // Plain has no @IdTable and Unnamed has one without a name, so both are expected to throw.
        for (Runnable noName : new Runnable[]{plains::nextUid, unnamed::nextUid}) {
            try {
                noName.run();
                fail("no usable IdTable");
            } catch (RuntimeException expected) {
                // expected
            }
        }
    }

    @Test
    public void saveUpsertAndUpdate() {
        Book saved = saveBook("t1", 100, "x", "y");
        // save is expected to stamp both created and updated on the stored document.
        assertNotNull(stored(saved.uid).get("created"));
        assertNotNull(stored(saved.uid).get("updated"));
        assertEquals("t1", books.getByUid(saved.uid).get().title);
        // getByUid accepts a Long as well as an Integer uid.
        assertEquals("t1", books.getByUid(Long.valueOf(saved.uid)).get().title);
        assertFalse(books.getByUid(999).isPresent());

        BookForm form = new BookForm();
        form.info = new Info();
        form.info.a = "new-a";
        form.tags = Arrays.asList("z");
        // update with a form writes only its non-null fields: title and info.b keep their values
        // though form.info.b is null, while info.a and tags change.
        assertTrue(books.update(saved.uid, form));
        Document doc = stored(saved.uid);
        assertEquals("new-a", ((Document) doc.get("info")).get("a"));
        assertEquals("b-t1", ((Document) doc.get("info")).get("b"));
        assertEquals(Arrays.asList("z"), doc.get("tags"));
        assertEquals("t1", doc.get("title"));

        // upsert writes the null fields of its input
        form = new BookForm();
        form.title = "t2";
        // upsert returns true here because a record with this uid already exists.
        assertTrue(books.upsert(saved.uid, form));
        doc = stored(saved.uid);
        assertEquals("t2", doc.get("title"));
        assertTrue(doc.containsKey("info") && doc.get("info") == null);
        // On the unknown uid 50 it inserts the record and returns false, so the result tells
        // whether a record was already there.
        assertFalse(books.upsert(50, form));
        assertEquals("t2", stored(50).get("title"));

        // The stored title is already t2, so this update by id changes nothing and is expected to
        // return false.
        assertFalse(books.update(saved.id, form));
        form.title = "t3";
        assertTrue(books.upsert(saved.id, form));
        Book entity = new Book();
        entity.pages = 5;
        // An entity as input acts like a form: only pages is set, so title t3 stays.
        assertTrue(books.update(saved.uid, entity));
        assertEquals(5, stored(saved.uid).get("pages"));
        assertEquals("t3", stored(saved.uid).get("title"));
        entity.pages = 6;
        assertTrue(books.update(saved.id, entity));
        // the entity carries its own id: its null fields are written, the id stays
        entity.id = saved.id;
        entity.uid = saved.uid;
        entity.pages = 7;
        assertTrue(books.upsert(saved.id, entity));
        assertNull(stored(saved.uid).get("title"));

        form.title = "by-predicate";
        assertTrue(books.upsert(book.getNumber("uid", Integer.class).eq(saved.uid), form));
        // The Update-based overloads return the number of records changed and accept a predicate,
        // a Criteria, a uid or an id.
        assertEquals(1, books.update(book.getNumber("uid", Integer.class).eq(saved.uid), new Update().set("pages", 17)));
        assertEquals(1, books.update(Criteria.where("uid").is(saved.uid), new Update().set("pages", 8)));
        assertEquals(1, books.update(saved.uid, new Update().set("pages", 9)));
        assertEquals(1, books.update(saved.id, new Update().set("pages", 10)));
        form.title = "multi";
        assertEquals(1, books.update(book.getNumber("uid", Integer.class).eq(saved.uid), form));
        // pages is still 10 because BookForm has no pages field, so updating with the form leaves
        // it alone.
        assertEquals(10, stored(saved.uid).get("pages"));
        assertEquals("multi", stored(saved.uid).get("title"));

        // updateOne returns the record after the change; with no match it returns null when the
        // last flag is false, and creates the record when it is true.
        Book one = books.updateOne(book.getString("title").eq("multi"), new Update().set("pages", 11), false);
        assertEquals(Integer.valueOf(11), one.pages);
        entity = new Book();
        entity.title = "one";
        assertEquals("one", books.updateOne(book.getNumber("pages", Integer.class).eq(11), entity, false).title);
        assertNull(books.updateOne(book.getString("title").eq("none"), new Update().set("pages", 1), false));
        assertEquals(Integer.valueOf(1), books.updateOne(book.getString("title").eq("new"), new Update().set("pages", 1), true).pages);

        Predicate empty = new com.querydsl.core.BooleanBuilder();
        BookForm titled = form;
        // Each call here must throw IllegalArgumentException: empty Criteria or predicates, an
        // empty Update, a form with only null fields, and uid 0.
        Runnable[] refused = {
            () -> books.update(new Criteria(), new Update().set("pages", 1)),
            () -> books.update(Criteria.where("uid").is(1), new Update()),
            () -> books.update(empty, new Update().set("pages", 1)),
            () -> books.update(book.getString("title").eq("x"), new Update()),
            () -> books.update(book.getString("title").eq("x"), new BookForm()),
            () -> books.upsert(empty, titled),
            () -> books.updateOne(empty, new Update().set("pages", 1), false),
            () -> books.update(0, titled),
        };
        for (Runnable call : refused) {
            try {
                call.run();
                // The index in the message names the call that ran.
                fail("refused call ran: " + Arrays.asList(refused).indexOf(call));
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }

    @Test
    public void deleteAndRemove() {
        Book b1 = saveBook("a", 1);
        Book b2 = saveBook("b", 2);
        saveBook("c", 3);
        // deleteByUid only marks the record: access becomes DELETED and the document stays.
        assertTrue(books.deleteByUid(b1.uid));
        assertEquals("DELETED", stored(b1.uid).get("access"));
        // Deleting an already marked record returns false, while an unknown uid throws.
        assertFalse(books.deleteByUid(b1.uid));
        try {
            books.deleteByUid(999);
            fail("unknown uid");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Not found record by 999"));
        }
        // removeByUid deletes the document itself, so the second call finds nothing and returns
        // false.
        assertTrue(books.removeByUid(b2.uid));
        assertFalse(books.removeByUid(b2.uid));
        BookQuery q = new BookQuery();
        q.pages = 3;
        // BookQuery's pages uses GTE, so pages >= 3 matches only 'c'; the marked 'a' has 1 page.
        assertEquals(1, books.removeByQuery(q));
        // An empty predicate and a BookQuery with no set field would match every record and are
        // refused.
        for (Runnable emptyFilter : new Runnable[]{() -> books.removeByQuery(new com.querydsl.core.BooleanBuilder()),
                () -> books.removeByQuery(new BookQuery())}) {
            try {
                emptyFilter.run();
                fail("empty filter");
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
        assertEquals(1, books.removeByQuery(book.getString("title").eq("a")));
        // The marked 'a' is removed by the title predicate, which leaves the collection empty.
        assertEquals(0, books.count());
    }

    @Test
    public void queriesAndPages() {
        for (int i = 1; i <= 5; i++) {
            saveBook("t" + i, i * 10);
        }
        BookQuery q = new BookQuery();
        q.pages = 20;
        // Pages are 10 to 50, so pages >= 20 matches t2 to t5.
        assertEquals(4, books.listQuery(q).size());
        assertEquals(2, books.listQuery(book.getNumber("pages", Integer.class).gt(30)).size());
        assertEquals("t5", books.listQuery(book.getNumber("pages", Integer.class).gt(30), Sort.by(Sort.Direction.DESC, "pages")).get(0).title);

        // Offset 1 and limit 2 over t5, t4, t3, t2, sorted by pages descending, give t4 and t3;
        // count is the total number of matches, not the page size.
        SimplePage<Book> page = books.pageQuery(q, PageAdapter.of(1, 2, "-pages"));
        assertEquals(4, page.getCount());
        assertEquals(Arrays.asList("t4", "t3"), page.getDatas().stream().map(b -> b.title).collect(Collectors.toList()));
        // The extra Criteria excludes t2, leaving t3 to t5 and a count of 3.
        page = books.pageQuery(q, Criteria.where("title").ne("t2"), PageAdapter.of(0, 10, "pages"));
        assertEquals(3, page.getCount());
        assertEquals("t3", page.getDatas().get(0).title);
        // Here the page comes first and the predicate second; offset 4 with limit 1, sorted by
        // title, lands on t5, the last of five.
        page = books.pageQuery(PageAdapter.of(4, 1, "title"), book.getNumber("pages", Integer.class).goe(10));
        assertEquals(5, page.getCount());
        assertEquals("t5", page.getDatas().get(0).title);
        // A null QueryParams matches every book.
        page = books.pageQuery(null, PageAdapter.of(0, 2, null));
        assertEquals(5, page.getCount());
        assertEquals(2, page.getDatas().size());
        q.pages = 1000;
        assertTrue(books.pageQuery(q, PageAdapter.of(0, 2, null)).getDatas().isEmpty());
        q.pages = 20;
        // pageListQuery returns only the page's records, without the count.
        assertEquals(Arrays.asList("t2", "t3"), books.pageListQuery(q, PageAdapter.of(0, 2, "pages")).stream()
                .map(b -> b.title).collect(Collectors.toList()));

        assertEquals("t5", books.findOne(q, Sort.by(Sort.Direction.DESC, "pages")).title);
        // With null params findOne takes the first record by the sort: the fewest pages, t1.
        assertEquals("t1", books.findOne((QueryParams) null, Sort.by("pages")).title);
        assertEquals("t2", books.findOne(book.getNumber("pages", Integer.class).lt(30), Sort.by(Sort.Direction.DESC, "pages")).title);
    }

    @Test
    public void listQueryIsCappedAtAThousand() {
        List<Document> docs = new java.util.ArrayList<>();
        for (int i = 0; i < 1005; i++) {
            docs.add(new Document("uid", i).append("pages", 1));
        }
        template.insert(docs, "books");
        // Without a sort argument all 1005 records come back, while the overload given a null sort
        // is expected to stop at 1000.
        assertEquals(1005, books.listQuery(book.getNumber("pages", Integer.class).eq(1)).size());
        assertEquals(1000, books.listQuery(book.getNumber("pages", Integer.class).eq(1), null).size());
    }

    @Test
    public void routeCollection() throws Exception {
        // a new database: the uid counter is created on first use
        new RouteCollector(template, "cn.draleto.tower.core.routes", "cms").afterPropertiesSet();
        // The routes package yields two endpoints, numbered 1 and 2 by the uid counter.
        List<Document> records = template.find(new Query().with(Sort.by("uid")), Document.class, "apiaccesses");
        assertEquals(Arrays.asList(1, 2), records.stream().map(d -> d.get("uid")).collect(Collectors.toList()));

        Query list = Query.query(Criteria.where("url").is("GET:/admin/album/list"));
        Query save = Query.query(Criteria.where("url").is("POST:/admin/album/save"));
        Object listUid = template.findOne(list, Document.class, "apiaccesses").get("uid");
        template.updateFirst(list, Update.update("name", "old"), "apiaccesses");
        // Changes the stored records: one renamed, one given another verb, and two added for a
        // path no controller declares, one in this module and one in another.
        template.updateFirst(save, Update.update("url", "GET:/admin/album/save"), "apiaccesses");
        template.insert(Arrays.asList(
                new Document("uid", 30).append("moduleCode", "cms").append("url", "GET:/gone").append("name", "gone"),
                new Document("uid", 40).append("moduleCode", "other").append("url", "GET:/gone").append("name", "gone")), "apiaccesses");
        // A second run is expected to restore the list route's name and bundle while keeping its
        // uid, drop uid 30 of this module, and leave uid 40 of the other module alone.
        new RouteCollector(template, "cn.draleto.tower.core.routes", "cms").afterPropertiesSet();

        records = template.find(new Query().with(Sort.by("uid")), Document.class, "apiaccesses");
        assertEquals(Arrays.asList(1, 2, 40), records.stream().map(d -> d.get("uid")).collect(Collectors.toList()));
        Document listed = template.findOne(list, Document.class, "apiaccesses");
        assertEquals(listUid, listed.get("uid"));
        assertEquals("album-list", listed.get("name"));
        assertEquals("content", listed.get("bundle"));
        // same path and name with another verb: the record is updated in place
        assertNotNull(template.findOne(save, Document.class, "apiaccesses"));

        // With the save route's record removed, a third run recreates it with the next counter
        // value, 3.
        template.remove(save, "apiaccesses");
        new RouteCollector(template, "cn.draleto.tower.core.routes", "cms").afterPropertiesSet();
        Document added = template.findOne(save, Document.class, "apiaccesses");
        assertEquals(3, added.get("uid"));
        assertEquals("cms", added.get("moduleCode"));

        // a mapping without a method counts as GET, one without a path is the controller's own path
        new RouteCollector(template, "cn.draleto.tower.core.plainroutes", "plain").afterPropertiesSet();
        assertEquals(new java.util.HashSet<>(Arrays.asList("GET:/admin/plain/any", "PUT:/admin/plain/put", "GET:/admin/plain")),
                template.find(Query.query(Criteria.where("moduleCode").is("plain")), Document.class, "apiaccesses")
                        .stream().map(d -> d.get("url")).collect(Collectors.toSet()));

        // A blank module code and the multiroutes package are both expected to make collection
        // fail.
        for (String[] bad : new String[][]{{"cn.draleto.tower.core.routes", " "}, {"cn.draleto.tower.core.multiroutes", "cms"}}) {
            try {
                new RouteCollector(template, bad[0], bad[1]).afterPropertiesSet();
                fail("collected");
            } catch (RuntimeException expected) {
                // expected
            }
        }
    }

    @Test
    public void operationLog() {
        UserContext user = new UserContext();
        user.userId = 9L;
        user.username = "editor";
        bookService.rename(5, "new title", user);
        bookService.remove(Arrays.asList(6, 7), user);
        BookForm form = new BookForm();
        form.title = "created";
        bookService.create(form, user);
        bookService.nothing(user);

        // Sorting by created lines the logs up with the calls rename, remove and create; nothing()
        // writes none.
        List<Document> logs = template.find(new Query().with(Sort.by("created")), Document.class, "userlogs");
        assertEquals(3, logs.size());
        assertEquals("editor", logs.get(0).get("name"));
        assertEquals(9L, logs.get(0).get("userId"));
        assertEquals("update", logs.get(0).get("action"));
        assertEquals("book", logs.get(0).get("target"));
        // The @OpInput value is stored as JSON, hence the quotes, and the subject ids are stored
        // as strings.
        assertEquals("\"new title\"", logs.get(0).get("detail"));
        assertEquals(Arrays.asList("5"), logs.get(0).get("subject"));
        assertEquals("delete", logs.get(1).get("action"));
        assertEquals("{\"remark\":\"批量删除\"}", logs.get(1).get("detail"));
        assertEquals(Arrays.asList("6", "7"), logs.get(1).get("subject"));
        assertEquals(Arrays.asList("77"), logs.get(2).get("subject"));
        assertTrue(logs.get(2).get("detail").toString().contains("\"title\":\"created\""));
        // no user context among the arguments: logged without a user
        bookService.touch(8);
        Document touched = template.findOne(Query.query(Criteria.where("subject").is("8")), Document.class, "userlogs");
        // The name key is present with a null value rather than absent.
        assertTrue(touched.containsKey("name") && touched.get("name") == null);
    }
}
