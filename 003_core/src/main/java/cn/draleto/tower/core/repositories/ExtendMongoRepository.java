/*
 * Extends Spring Data's MongoRepository with further reads, writes and deletes, declared here
 * without an implementation. Operations come in overloads that address records by an Integer or
 * Long uid, by the repository ID, by a Querydsl Predicate, by a Spring Criteria or by QueryParams,
 * and writes take a whole entity, a FormInput or an Update. Paged reads pair QueryParams or a
 * Predicate with a PageAdapter and return a SimplePage, while some list and single-result reads
 * also take a Sort.
 */
package cn.draleto.tower.core.repositories;

import cn.draleto.tower.beans.FormInput;
import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.beans.QueryParams;
import cn.draleto.tower.beans.SimplePage;

import com.querydsl.core.types.Predicate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface ExtendMongoRepository<T, ID> extends MongoRepository<T, ID> {

    Integer nextUid();

    Long nextLongUid();

    Integer nextUid(boolean update);

    Long nextLongUid(boolean update);

    List<Integer> nextUid(int count);

    List<Long> nextLongUid(int count);

    /**
     * With both Long and Integer overloads, a call with 5 binds to the Integer form and 5L to the
     * Long one.
     */
    Optional<T> getByUid(Long uid);

    Optional<T> getByUid(Integer uid);

    boolean upsert(Integer uid, FormInput formInput);

    boolean upsert(ID id, FormInput formInput);

    boolean upsert(ID id, T obj);

    boolean upsert(Predicate predicate, FormInput formInput);

    boolean update(Integer uid, T obj);

    boolean update(Integer uid, FormInput formInput);

    boolean update(ID id, T obj);

    boolean update(ID id, FormInput formInput);

    long update(Criteria criteria, Update update);

    long update(Integer uid, Update update);

    long update(ID id, Update update);

    long update(Predicate predicate, FormInput formInput);

    long update(Predicate predicate, Update update);

    T updateOne(Predicate predicate, Update update, boolean throwExceptionIfEmpty);

    T updateOne(Predicate predicate, T obj, boolean throwExceptionIfEmpty);

    boolean deleteByUid(Integer uid);

    boolean removeByUid(Integer uid);

    long removeByQuery(QueryParams params);

    long removeByQuery(Predicate predicate);

    List<T> listQuery(QueryParams params);

    List<T> listQuery(Predicate predicate);

    List<T> listQuery(Predicate predicate, Sort sort);

    SimplePage<T> pageQuery(QueryParams params, PageAdapter pageAdapter);

    SimplePage<T> pageQuery(QueryParams params, Criteria customCriteria, PageAdapter pageAdapter);

    SimplePage<T> pageQuery(PageAdapter pageAdapter, Predicate predicate);

    List<T> pageListQuery(QueryParams params, PageAdapter pageAdapter);

    T findOne(QueryParams params, Sort sort);

    T findOne(Predicate predicate, Sort sort);

}
