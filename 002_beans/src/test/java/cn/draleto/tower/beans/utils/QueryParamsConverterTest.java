/*
 * Checks QueryParamsConverter by running the Mongo filter it builds against four stored items in
 * an in-memory MongoDB server. start inserts the documents once for the class. uids converts a
 * QueryParams object, runs the filter map as a BasicQuery and returns the matching uids sorted, so
 * each assertion compares plain uid lists. The nested Params, Attr and Either classes declare one
 * field per operator, with @QueryOperand giving the operator and, where the names differ, the
 * stored field. Unset fields add no condition, which is why a fresh Params matches every item.
 */
package cn.draleto.tower.beans.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.draleto.tower.beans.QueryOperator;
import cn.draleto.tower.beans.QueryParams;
import cn.draleto.tower.beans.annotation.QueryOperand;
import cn.draleto.tower.beans.annotation.QueryTransient;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;

/**
 * Queries built from QueryParams, run against stored documents in an in-memory MongoDB server.
 */
public class QueryParamsConverterTest {

    private static MongoServer server;
    private static MongoClient client;
    private static MongoTemplate template;

    @BeforeClass
    public static void start() {
        server = new MongoServer(new MemoryBackend());
        client = new MongoClient(new ServerAddress(server.bind()));
        template = new MongoTemplate(client, "test");
        // Item 1 has a note, item 2 an empty note, item 3 a note stored as null and null attrs,
        // and item 4 has no note or attrs field at all; the EXISTS cases rely on these
        // differences.
        template.insert(Arrays.asList(
                doc(1, "Apple.Pie", 10, "a", Arrays.asList(new Document("k", "x").append("v", 1))),
                doc(2, "banana", 20, "", Arrays.asList(new Document("k", "y").append("v", 2))),
                doc(3, "APPLE.PIE tart", 30, null, null),
                new Document("uid", 4).append("name", "applexpie").append("size", 40)), "items");
    }

    private static Document doc(int uid, String name, int size, String note, List<Document> attrs) {
        return new Document("uid", uid).append("name", name).append("size", size).append("note", note).append("attrs", attrs);
    }

    @AfterClass
    public static void stop() {
        client.close();
        server.shutdown();
    }

    private static List<Integer> uids(QueryParams params) {
        return template.find(new BasicQuery(new Document(QueryParamsConverter.convert(params).toMap())), Document.class, "items")
                .stream().map(d -> d.getInteger("uid")).sorted().collect(Collectors.toList());
    }

    public static class Attr extends QueryParams {
        String k;
        @QueryOperand(QueryOperator.GTE)
        Integer v;
    }

    public static class Either extends QueryParams {
        Integer uid;
        @QueryOperand(value = QueryOperator.LIKE, field = "name")
        String text;
    }

    public static class Params extends QueryParams {
        /**
         * A static field is expected to add no condition.
         */
        static String ignored = "x";
        Integer uid;
        @QueryOperand(value = QueryOperator.LIKE, field = "name")
        String text;
        @QueryOperand(value = QueryOperator.NE, field = "uid")
        Integer notUid;
        @QueryOperand(value = QueryOperator.GT, field = "size")
        Integer sizeGt;
        @QueryOperand(value = QueryOperator.GTE, field = "size")
        Integer sizeGte;
        @QueryOperand(value = QueryOperator.LT, field = "size")
        Integer sizeLt;
        @QueryOperand(value = QueryOperator.LTE, field = "size")
        Integer sizeLte;
        @QueryOperand(value = QueryOperator.IN, field = "uid")
        List<Integer> uidIn;
        @QueryOperand(value = QueryOperator.NIN, field = "uid")
        List<Integer> uidNin;
        @QueryOperand(value = QueryOperator.EXISTS, field = "note")
        Boolean hasNote;
        @QueryOperand(value = QueryOperator.ELEM, field = "attrs")
        Object attr;
        @QueryOperand(QueryOperator.OR)
        Object either;
        @QueryOperand(QueryOperator.AND)
        Object both;
        @QueryTransient
        Integer page;
        String name;
    }

    @Test
    public void eachOperatorAgainstStoredDocuments() {
        Params p = new Params();
        assertEquals(Arrays.asList(1, 2, 3, 4), uids(p));
        p.uid = 2;
        p.page = 7;
        p.name = " ";
        // page is @QueryTransient and name is only a space; neither is expected to add a
        // condition, leaving uid = 2.
        assertEquals(Arrays.asList(2), uids(p));

        p = new Params();
        p.text = "apple.pie";
        // LIKE is expected to match case-insensitively and to treat the dot literally: uid 4,
        // 'applexpie', would match if '.' were a regex wildcard.
        assertEquals(Arrays.asList(1, 3), uids(p));
        p = new Params();
        p.sizeGt = 10;
        p.sizeLte = 30;
        // Two bounds combine on one field: size > 10 and <= 30 leaves sizes 20 and 30.
        assertEquals(Arrays.asList(2, 3), uids(p));
        p = new Params();
        p.sizeGte = 20;
        p.sizeLt = 40;
        assertEquals(Arrays.asList(2, 3), uids(p));
        p = new Params();
        p.uidIn = Arrays.asList(1, 2, 3);
        p.uidNin = Arrays.asList(2);
        // IN {1, 2, 3} minus NIN {2} leaves 1 and 3.
        assertEquals(Arrays.asList(1, 3), uids(p));
        p = new Params();
        p.hasNote = true;
        assertEquals(Arrays.asList(1), uids(p));
        p.hasNote = false;
        // An empty string, a stored null and a missing field all count as having no note.
        assertEquals(Arrays.asList(2, 3, 4), uids(p));

        p = new Params();
        Attr attr = new Attr();
        attr.k = "y";
        attr.v = 2;
        p.attr = attr;
        // ELEM builds one element match from a nested QueryParams: k = y and v >= 2 must hold in
        // the same attrs entry, which only item 2 has.
        assertEquals(Arrays.asList(2), uids(p));

        p = new Params();
        Either either = new Either();
        either.uid = 4;
        either.text = "banana";
        p.either = either;
        // OR joins the nested object's set fields: uid 4, or a name like banana.
        assertEquals(Arrays.asList(2, 4), uids(p));

        p = new Params();
        Either both = new Either();
        both.text = "pie";
        p.both = both;
        p.notUid = 3;
        // AND with text 'pie' matches items 1, 3 and 4, and the outer NE on uid then removes 3.
        assertEquals(Arrays.asList(1, 4), uids(p));
    }

    @Test
    public void nestedOperatorsNeedQueryParams() {
        for (int i = 0; i < 3; i++) {
            Params p = new Params();
            // Each pass sets one nested operator to a plain String, and convert is expected to
            // throw instead of building a filter.
            if (i == 0) p.attr = "x";
            if (i == 1) p.either = "x";
            if (i == 2) p.both = "x";
            try {
                QueryParamsConverter.convert(p);
                fail("plain value accepted");
            } catch (RuntimeException expected) {
                // expected
            }
        }
    }
}
