/*
 * Exposes the inherited, protected createQuery so callers can turn a Querydsl Predicate into the
 * MongoDB filter Document without running a query.
 */
package cn.draleto.tower.core.mongodb;

import com.querydsl.core.types.Predicate;

import org.bson.Document;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.repository.support.SpringDataMongodbQuery;

/**
 * 该类是对 SpringDataMongodbQuery 的简单扩展 ，
 * 主要用于将 QueryDsl Predicate 转换为 Document
 */
public class EnhanceSpringDataMongodbQuery<T> extends SpringDataMongodbQuery<T> {

    public EnhanceSpringDataMongodbQuery(MongoOperations mongoOperations, Class<? extends T> entityClass) {
        super(mongoOperations, entityClass);
    }

    /**
     * Nothing is executed here; the result is only the translated filter.
     */
    public Document buildQueryDocument(Predicate predicate) {

        return createQuery(predicate);
    }

}
