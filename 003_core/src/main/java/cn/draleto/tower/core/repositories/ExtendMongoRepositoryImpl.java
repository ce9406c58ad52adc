/*
 * Extends Spring Data's simple Mongo repository for one entity type with sequential ids, partial
 * updates, soft and hard deletes, and filtered or paged reads. Ids come from a counter document in
 * a separate collection named by the entity's IdTable annotation, incremented atomically with
 * findAndModify; the batch variants reserve a block of ids and hand them out from the in-memory
 * IdCacheManager. Writes convert the entity or form with the template's converter, drop the key
 * used for matching, and let setField flatten nested objects into dot-path sets so sibling
 * subfields stored in the database survive. Filters come from QueryParams through
 * QueryParamsConverter or from Querydsl predicates through EnhanceSpringDataMongodbQuery, and the
 * predicate-, criteria- and QueryParams-driven writes refuse an empty filter.
 */
package cn.draleto.tower.core.repositories;

import cn.draleto.tower.beans.FormInput;
import cn.draleto.tower.beans.PageAdapter;
import cn.draleto.tower.beans.QueryParams;
import cn.draleto.tower.beans.SimplePage;
import cn.draleto.tower.beans.annotation.IdTable;
import cn.draleto.tower.beans.enums.AccessEnum;
import cn.draleto.tower.beans.utils.QueryParamsConverter;
import cn.draleto.tower.core.mongodb.EnhanceSpringDataMongodbQuery;
import cn.draleto.tower.utils.clazz.ClassHelper;
import cn.draleto.tower.utils.common.AssertHelper;
import cn.draleto.tower.utils.common.JsonMapAccessor;
import cn.draleto.tower.utils.common.StringHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.querydsl.core.types.Predicate;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.SimpleMongoRepository;
import org.springframework.util.Assert;

public class ExtendMongoRepositoryImpl<T, ID> extends SimpleMongoRepository<T, ID> implements ExtendMongoRepository<T, ID> {

	/**
	 * Error message raised by the id methods when the counter document or its uid value is
	 * missing.
	 */
	private static final String UID_ERROR_MSG = "系统错误(00001)";

	/**
	 * Kept here as well as in the superclass because every extension method issues its own
	 * template calls and uses its converter.
	 */
	private final MongoOperations mongoOperations;

	/**
	 * Supplies the entity's Java type, which sets the target collection for the template calls and
	 * is the class read for the IdTable annotation.
	 */
	private final MongoEntityInformation<T, ID> entityInformation;

	/**
	 * Per-repository cache of reserved id blocks, keyed by IdTable name; it is filled only by the
	 * batch nextUid and nextLongUid variants.
	 */
	private IdCacheManager idCacheManager = new IdCacheManager();

	public ExtendMongoRepositoryImpl(MongoEntityInformation<T, ID> metadata, MongoOperations mongoOperations) {
		super(metadata, mongoOperations);
		this.entityInformation = metadata;
		this.mongoOperations = mongoOperations;
	}

	@Override
	public Integer nextUid() {
		IdTable idTable = getIdTable();
		Query query = Query.query(Criteria.where("name").is(idTable.name()));
		Update update = new Update();
		update.inc("uid");
		FindAndModifyOptions option = new FindAndModifyOptions();
		option.returnNew(true).upsert(true);
		Map<String, Object> result = mongoOperations.findAndModify(query, update, option, Map.class, idTable.value());
		AssertHelper.isTrue(result != null, UID_ERROR_MSG);
		JsonMapAccessor jma = new JsonMapAccessor(result);
		Optional<Integer> opt = jma.getIntValue("uid");
		return opt.orElseThrow(() -> new RuntimeException(UID_ERROR_MSG));
	}

	@Override
	public Long nextLongUid() {
		IdTable idTable = getIdTable();
		Query query = Query.query(Criteria.where("name").is(idTable.name()));
		Update update = new Update();
		update.inc("uid");
		FindAndModifyOptions option = new FindAndModifyOptions();
		option.returnNew(true).upsert(true);
		Map<String, Object> result = mongoOperations.findAndModify(query, update, option, Map.class, idTable.value());
		AssertHelper.isTrue(result != null, UID_ERROR_MSG);
		JsonMapAccessor jma = new JsonMapAccessor(result);
		Optional<Long> opt = jma.getLongValue("uid");
		return opt.orElseThrow(() -> new RuntimeException());
	}

	@Override
	public Integer nextUid(boolean isBatch) {
		long id = -1;
		IdTable idTable = getIdTable();
		if (isBatch) {
			// A negative result means no segment exists yet or the current one is used up.
			id = idCacheManager.get(idTable.name());
			if (id < 0) {
				Class<T> clazz = entityInformation.getJavaType();
				// Double-checked refill: the lock is the entity Class object, so only one thread
				// reserves a new block while the others wait, then take ids from that block on the
				// second check.
				synchronized (clazz) {
					id = idCacheManager.get(idTable.name());
					if (id < 0) {
						// Reserves ids start..start+999 in one increment; the segment then hands
						// them out in order, so callers never get an id outside the reserved
						// range.
						List<Integer> ids = nextUid(1000);
						long start = ids.get(0);
						idCacheManager.put(idTable.name(), start, 1000);
						id = idCacheManager.get(idTable.name());
					}
				}
			}
		} else {
			id = nextUid();
		}
		AssertHelper.isTrue(id > 0, UID_ERROR_MSG);
		// The cached value is a long, so it is narrowed to int here.
		return Long.valueOf(id).intValue();
	}

	@Override
	public Long nextLongUid(boolean isBatch) {
		long id = -1;
		IdTable idTable = getIdTable();
		if (isBatch) {
			id = idCacheManager.get(idTable.name());
			if (id < 0) {
				Class<T> clazz = entityInformation.getJavaType();
				synchronized (clazz) {
					id = idCacheManager.get(idTable.name());
					if (id < 0) {
						List<Long> ids = nextLongUid(2000);
						long start = ids.get(0);
						idCacheManager.put(idTable.name(), start, 2000);
						id = idCacheManager.get(idTable.name());
					}
				}
			}
		} else {
			id = nextLongUid();
		}
		AssertHelper.isTrue(id >= 0, UID_ERROR_MSG);
		return id;
	}

	@Override
	public List<Integer> nextUid(int count) {
		List<Integer> ids = Lists.newArrayList();
		IdTable idTable = getIdTable();
		Query query = Query.query(Criteria.where("name").is(idTable.name()));
		Update update = new Update();
		update.inc("uid", count);
		FindAndModifyOptions option = new FindAndModifyOptions();
		option.returnNew(true).upsert(true);
		Map<String, Object> result = mongoOperations.findAndModify(query, update, option, Map.class, idTable.value());
		AssertHelper.isTrue(result != null, UID_ERROR_MSG);
		JsonMapAccessor jma = new JsonMapAccessor(result);
		Optional<Integer> opt = jma.getIntValue("uid");
		Integer maxUid = opt.orElseThrow(() -> new RuntimeException(UID_ERROR_MSG));
		for (int i = 1; i <= count; i++) {
			ids.add(maxUid - count + i);
		}
		return ids;
	}

	@Override
	public List<Long> nextLongUid(int count) {
		List<Long> ids = Lists.newArrayList();
		IdTable idTable = getIdTable();
		Query query = Query.query(Criteria.where("name").is(idTable.name()));
		Update update = new Update();
		update.inc("uid", count);
		FindAndModifyOptions option = new FindAndModifyOptions();
		option.returnNew(true).upsert(true);
		Map<String, Object> result = mongoOperations.findAndModify(query, update, option, Map.class, idTable.value());
		AssertHelper.isTrue(result != null, UID_ERROR_MSG);
		JsonMapAccessor jma = new JsonMapAccessor(result);
		Optional<Long> opt = jma.getLongValue("uid");
		Long maxUid = opt.orElseThrow(() -> new RuntimeException(UID_ERROR_MSG));
		for (int i = 1; i <= count; i++) {
			ids.add(maxUid - count + i);
		}
		return ids;
	}

	@Override
	public Optional<T> getByUid(Long uid) {
		Class<T> clazz = entityInformation.getJavaType();
		T entity = mongoOperations.findOne(Query.query(Criteria.where("uid").is(uid)), clazz);
		return Optional.ofNullable(entity);
	}

	@Override
	public Optional<T> getByUid(Integer uid) {
		Class<T> clazz = entityInformation.getJavaType();
		T entity = mongoOperations.findOne(Query.query(Criteria.where("uid").is(uid)), clazz);
		return Optional.ofNullable(entity);
	}

	@Override
	public <S extends T> S save(S entity) {
		try {
			Field field = entity.getClass().getDeclaredField("created");
			field.setAccessible(true);
			Object value = field.get(entity);
			if (value == null) {
				field.set(entity, new Date());
			}
		} catch (Exception e) {
			// swallow
		}
		// The timestamp is refreshed on every save.
		try {
			Field field = entity.getClass().getDeclaredField("updated");
			field.setAccessible(true);
			field.set(entity, new Date());
		} catch (Exception e) {
			// swallow
		}
		return super.save(entity);
	}

	@Override
	public boolean upsert(Integer uid, FormInput input) {
		Assert.isTrue(uid != null && uid > 0, "Uid parameter must not null and > 0");
		// Nulls are kept here (ignoreNull false), because this path writes explicit nulls instead
		// of skipping them.
		DBObject dbObject = getDBObject(input, false);
		Query query = Query.query(Criteria.where("uid").is(uid));
		// Removed so the update never writes the immutable _id path.
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		// Uses declared Java field names of the input class, which can differ from the stored
		// names the converter writes when mapping annotations rename fields.
		List<String> unsetFields = getUnsetFields(input);
		for (String unsetField : unsetFields) {
			update.set(unsetField, null);
		}
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.upsert(query, update, clazz);
		// Reports whether an existing document changed; the modified count is taken from the
		// update result as is.
		return result.getModifiedCount() > 0;
	}

	@Override
	public boolean upsert(ID id, T entity) {
		DBObject dbObject = getDBObject(entity, false);
		Query query = Query.query(Criteria.where("_id").is(id));
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		List<String> unsetFields = getUnsetFields(entity);
		for (String unsetField : unsetFields) {
			update.set(unsetField, null);
		}
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.upsert(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	@Override
	public boolean upsert(ID id, FormInput input) {
		DBObject dbObject = getDBObject(input, false);
		Query query = Query.query(Criteria.where("_id").is(id));
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		List<String> unsetFields = getUnsetFields(input);
		for (String unsetField : unsetFields) {
			update.set(unsetField, null);
		}
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.upsert(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	@Override
	public boolean upsert(Predicate predicate, FormInput input) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Document queryDocument = query.getQueryObject();
		Assert.isTrue(queryDocument.keySet().size() > 0, "Not allow upsert database without query condition");
		DBObject dbObject = getDBObject(input, false);
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		List<String> unsetFields = getUnsetFields(input);
		for (String unsetField : unsetFields) {
			update.set(unsetField, null);
		}
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.upsert(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	/**
	 * Returns the names of every field declared on the object's own class whose current value is
	 * null; reflective access failures are rethrown unchecked.
	 */
	private static List<String> getUnsetFields(Object object) {
		Field[] fields = object.getClass().getDeclaredFields();
		List<String> nullFields = Lists.newArrayList();

		try {
			for (Field field : fields) {
				field.setAccessible(true);
				Object value = field.get(object);
				if (value == null) {
					nullFields.add(field.getName());
				}
			}
			return nullFields;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean update(Integer uid, T entity) {
		Assert.isTrue(uid != null && uid > 0, "Uid parameter must not null and > 0");
		DBObject dbObject = getDBObject(entity, true);
		Query query = Query.query(Criteria.where("uid").is(uid));
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.updateFirst(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	@Override
	public boolean update(ID id, T entity) {
		DBObject dbObject = getDBObject(entity, true);
		Query query = Query.query(Criteria.where("_id").is(id));
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.updateFirst(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	@Override
	public boolean update(ID id, FormInput input) {
		DBObject dbObject = toDBObject(input, true);
		Query query = Query.query(Criteria.where("_id").is(id));
		dbObject.removeField("_id");
		Update update = new Update();
		setField("", dbObject, update);
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.updateFirst(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	@Override
	public boolean update(Integer uid, FormInput input) {
		Assert.isTrue(uid != null && uid > 0, "Uid parameter must not null and > 0");
		DBObject dbObject = toDBObject(input, true);
		Query query = Query.query(Criteria.where("uid").is(uid));
		dbObject.removeField("uid");
		Update update = new Update();
		setField("", dbObject, update);
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult result = mongoOperations.updateFirst(query, update, clazz);
		return result.getModifiedCount() > 0;
	}

	@Override
	public long update(Criteria queryCrit, Update updated) {
		Class<T> clazz = entityInformation.getJavaType();
		Query query = Query.query(queryCrit);
		Document queryDocument = query.getQueryObject();
		Assert.isTrue(queryDocument.keySet().size() > 0, "Not allow update database without query condition");
		Document updateDocument = updated.getUpdateObject();
		Assert.isTrue(updateDocument.keySet().size() > 0, "Not allow update database without updated field");
		UpdateResult updateResult = mongoOperations.updateMulti(query, updated, clazz);
		return updateResult.getModifiedCount();
	}

	@Override
	public long update(Integer uid, Update updated) {
		Assert.isTrue(uid != null && uid > 0, "Uid parameter must not null and > 0");
		Class<T> clazz = entityInformation.getJavaType();
		Query query = Query.query(Criteria.where("uid").is(uid));
		Document updateDocument = updated.getUpdateObject();
		Assert.isTrue(updateDocument.keySet().size() > 0, "Not allow update database without updated field");
		UpdateResult updateResult = mongoOperations.updateMulti(query, updated, clazz);
		return updateResult.getModifiedCount();
	}

	@Override
	public long update(Predicate predicate, FormInput input) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Assert.isTrue(queryDoc.keySet().size() > 0, "Not allow update database without query condition");
		DBObject dbObject = toDBObject(input, true);
		Assert.isTrue(dbObject.keySet().size() > 0, "Not allow update database without updated field");
		Update update = new Update();
		setField("", dbObject, update);
		Class<T> clazz = entityInformation.getJavaType();

		UpdateResult updateResult = mongoOperations.updateMulti(query, update, clazz);
		return updateResult.getModifiedCount();
	}

	@Override
	public long update(ID id, Update updated) {
		Query query = Query.query(Criteria.where("_id").is(id));
		Document updateDocument = updated.getUpdateObject();
		Assert.isTrue(updateDocument.keySet().size() > 0, "Not allow update database without updated field");
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult updateResult = mongoOperations.updateMulti(query, updated, clazz);
		return updateResult.getModifiedCount();
	}

	@Override
	public long update(Predicate predicate, Update updated) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Assert.isTrue(queryDoc.keySet().size() > 0, "Not allow update database without query condition");
		Document updateDocument = updated.getUpdateObject();
		Assert.isTrue(updateDocument.keySet().size() > 0, "Not allow update database without updated field");
		Class<T> clazz = entityInformation.getJavaType();
		UpdateResult updateResult = mongoOperations.updateMulti(query, updated, clazz);
		return updateResult.getModifiedCount();
	}

	@Override
	public T updateOne(Predicate predicate, Update updated, boolean upsert) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Assert.isTrue(queryDoc.keySet().size() > 0, "Not allow update database without query condition");
		Document updateDocument = updated.getUpdateObject();
		Assert.isTrue(updateDocument.keySet().size() > 0, "Not allow update database without updated field");
		Class<T> clazz = entityInformation.getJavaType();
		FindAndModifyOptions options = FindAndModifyOptions.options().upsert(upsert).returnNew(true);

		return mongoOperations.findAndModify(query, updated, options, clazz);
	}

	@Override
	public T updateOne(Predicate predicate, T entity, boolean upsert) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Assert.isTrue(queryDoc.keySet().size() > 0, "Not allow update database without query condition");
		DBObject dbObject = toDBObject(entity, true);
		Assert.isTrue(dbObject.keySet().size() > 0, "Not allow update database without updated field");
		Update updated = new Update();
		setField("", dbObject, updated);
		Class<T> clazz = entityInformation.getJavaType();
		FindAndModifyOptions options = FindAndModifyOptions.options().upsert(upsert).returnNew(true);

		return mongoOperations.findAndModify(query, updated, options, clazz);
	}

	@Override
	public boolean deleteByUid(Integer uid) {
		Assert.isTrue(uid != null && uid > 0, "Uid parameter must not null and > 0");
		Query query = Query.query(Criteria.where("uid").is(uid));
		Class<T> clazz = entityInformation.getJavaType();
		T t = mongoOperations.findOne(query, clazz);
		if (t == null) {
			throw new RuntimeException("Not found record by " + uid + " for " + clazz.getSimpleName());
		}
		Update update = new Update();
		update.set("access", AccessEnum.DELETED);
		UpdateResult updateResult = mongoOperations.updateFirst(query, update, clazz);
		return updateResult.getModifiedCount() == 1;
	}

	@Override
	public boolean removeByUid(Integer uid) {
		Assert.isTrue(uid != null && uid > 0, "Uid parameter must not null and > 0");
		Class<T> clazz = entityInformation.getJavaType();
		Query query = Query.query(Criteria.where("uid").is(uid));
		DeleteResult deleteResult = mongoOperations.remove(query, clazz);
		return deleteResult.getDeletedCount() == 1;
	}

	@Override
	public long removeByQuery(QueryParams params) {
		DBObject queryParams = QueryParamsConverter.convert(params);
		// Params without conditions are rejected, as an empty predicate is below.
		if (queryParams.keySet().isEmpty()) {
			throw new IllegalArgumentException("删除操作必须带查询条件！");
		}
		Query query = new BasicQuery(new Document(queryParams.toMap()));
		Class<T> clazz = entityInformation.getJavaType();
		DeleteResult result = mongoOperations.remove(query, clazz);
		return result.getDeletedCount();
	}

	@Override
	public long removeByQuery(Predicate predicate) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		if (queryDoc.size() == 0) {
			throw new IllegalArgumentException("删除操作必须带查询条件！");
		}
		Query query = new BasicQuery(queryDoc);
		Class<T> clazz = entityInformation.getJavaType();
		DeleteResult result = mongoOperations.remove(query, clazz);
		return result.getDeletedCount();
	}

	@Override
	public List<T> listQuery(QueryParams params) {
		DBObject queryParams = QueryParamsConverter.convert(params);
		Query query = new BasicQuery(new Document(queryParams.toMap()));
		Class<T> clazz = entityInformation.getJavaType();
		return mongoOperations.find(query, clazz);
	}

	@Override
	public List<T> listQuery(Predicate predicate) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Class<T> clazz = entityInformation.getJavaType();
		List<T> datas = mongoOperations.find(query, clazz);
		return datas;
	}
	
	@Override
	public List<T> listQuery(Predicate predicate, Sort sort) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Class<T> clazz = entityInformation.getJavaType();
		if (sort != null) {
			query.with(sort);
		}
		query.limit(1000);
		List<T> datas = mongoOperations.find(query, clazz);
		return datas;
	}

	@Override
	public SimplePage<T> pageQuery(QueryParams params, PageAdapter pageAdapter) {
		DBObject queryParams = null;
		if (params == null) {
			queryParams = new BasicDBObject();
		} else {
			queryParams = QueryParamsConverter.convert(params);
		}
		Query query = new BasicQuery(new Document(queryParams.toMap()));
		Class<T> clazz = entityInformation.getJavaType();
		long total = mongoOperations.count(query, clazz);
		SimplePage<T> simplePage = new SimplePage<T>();
		simplePage.setCount(total);
		if (total == 0) {
			return simplePage;
		}
		if (pageAdapter != null) {
			query.with(pageAdapter.get());
		}
		List<T> datas = mongoOperations.find(query, clazz);
		simplePage.setDatas(datas);
		return simplePage;
	}

	@Override
	public SimplePage<T> pageQuery(QueryParams params, Criteria compCriteria, PageAdapter pageAdapter) {
		DBObject queryParams = null;
		if (params == null) {
			queryParams = new BasicDBObject();
		} else {
			queryParams = QueryParamsConverter.convert(params);
		}
		Query query = new BasicQuery(new Document(queryParams.toMap()));
		if (compCriteria != null) {
			query.addCriteria(compCriteria);
		}
		Class<T> clazz = entityInformation.getJavaType();
		long total = mongoOperations.count(query, clazz);
		SimplePage<T> simplePage = new SimplePage<T>();
		simplePage.setCount(total);
		if (total == 0) {
			return simplePage;
		}
		if (pageAdapter != null) {
			query.with(pageAdapter.get());
		}
		List<T> datas = mongoOperations.find(query, clazz);
		simplePage.setDatas(datas);
		return simplePage;
	}

	@Override
	public SimplePage<T> pageQuery(PageAdapter pageAdapter, Predicate predicate) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Class<T> clazz = entityInformation.getJavaType();
		long total = mongoOperations.count(query, clazz);
		SimplePage<T> simplePage = new SimplePage<T>();
		simplePage.setCount(total);
		if (total == 0) {
			return simplePage;
		}
		if (pageAdapter != null) {
			query.with(pageAdapter.get());
		}
		List<T> datas = mongoOperations.find(query, clazz);
		simplePage.setDatas(datas);
		return simplePage;
	}

	@Override
	public List<T> pageListQuery(QueryParams params, PageAdapter pageAdapter) {
		DBObject queryParams = null;
		if (params == null) {
			queryParams = new BasicDBObject();
		} else {
			queryParams = QueryParamsConverter.convert(params);
		}
		Query query = new BasicQuery(new Document(queryParams.toMap()));
		Class<T> clazz = entityInformation.getJavaType();
		if (pageAdapter != null) {
			query.with(pageAdapter.get());
		}
		return mongoOperations.find(query, clazz);
	}

	@Override
	public T findOne(QueryParams params, Sort sort) {
		DBObject queryParams = null;
		if (params == null) {
			queryParams = new BasicDBObject();
		} else {
			queryParams = QueryParamsConverter.convert(params);
		}
		Query query = new BasicQuery(new Document(queryParams.toMap()));
		Class<T> clazz = entityInformation.getJavaType();
		if (sort != null) {
			query.with(sort);
		}
		return mongoOperations.findOne(query, clazz);
	}

	@Override
	public T findOne(Predicate predicate, Sort sort) {
		Document queryDoc = createQuery().buildQueryDocument(predicate);
		Query query = new BasicQuery(queryDoc);
		Class<T> clazz = entityInformation.getJavaType();
		if (sort != null) {
			query.with(sort);
		}
		return mongoOperations.findOne(query, clazz);
	}

	/**
	 * Narrows the converter output to DBObject for the upsert and update paths that work on that
	 * type.
	 */
	private DBObject getDBObject(Object data, boolean ignoreNull) {
		Object mongoObject = toDBObject(data, ignoreNull);

		if (!(mongoObject instanceof DBObject)) {
			throw new IllegalArgumentException(
					"Object of type " + data.getClass() + " cannot be converted to DBObject");
		}
		DBObject dbObject = (DBObject) mongoObject;
		return dbObject;
	}

	/**
	 * Writes the object through the template's converter, so mapping rules apply. With ignoreNull,
	 * top-level keys holding null are removed through the iterator so the map is not modified
	 * during iteration; nested documents keep their nulls.
	 */
	public BasicDBObject toDBObject(Object object, boolean ignoreNull) {
		BasicDBObject basicDBObject = new BasicDBObject();
		mongoOperations.getConverter().write(object, basicDBObject);
		if (ignoreNull) {
			Iterator<String> keys = basicDBObject.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = basicDBObject.get(key);
				if (value == null) {
					keys.remove();
				}
			}
		}
		return basicDBObject;
	}

	/**
	 * Resolves the counter settings for this entity: value() names the counter collection and
	 * name() selects the counter document. A missing annotation or blank name fails fast before
	 * any database call.
	 */
	private IdTable getIdTable() {
		Class<T> clazz = entityInformation.getJavaType();
		IdTable idTable = ClassHelper.getAnnotation(clazz, IdTable.class);
		if (idTable == null) {
			throw new RuntimeException("Not found IdTable annotation from " + clazz.getName());
		}
		if (StringHelper.isBlank(idTable.name())) {
			throw new RuntimeException(
					"IdTable annotation name field must explicitly declare for " + clazz.getName());
		}
		return idTable;
	}

	/**
	 * Creates a fresh query builder each call, bound to this entity's type, for turning a Querydsl
	 * predicate into a filter document.
	 */
	private EnhanceSpringDataMongodbQuery<T> createQuery() {
		return new EnhanceSpringDataMongodbQuery<>(mongoOperations, entityInformation.getJavaType());
	}

	/**
	 * Flattens nested objects into dot-path set entries so only leaf values are replaced. Example:
	 * {a:{b:1,c:{d:2}}, tags:[x]} becomes set a.b=1, a.c.d=2, tags=[x]; lists are written whole,
	 * not per element.
	 */
	private static void setField(String fieldPrefix, DBObject data, Update update) {
		Set<String> keySet = data.keySet();
		for (String field : keySet) {
			Object value = data.get(field);
			if (value instanceof BasicDBList) {
				update.set(fieldPrefix + field, value);
			} else if (value instanceof DBObject) {
				setField(fieldPrefix + field + ".", (DBObject) value, update);
			} else if (value instanceof Document) {
				// the converter writes nested objects as Documents
				setField(fieldPrefix + field + ".", new BasicDBObject((Document) value), update);
			} else {
				update.set(fieldPrefix + field, value);
			}
		}
	}

	/**
	 * Holds at most one active id block per counter name in a concurrent map; put replaces the
	 * block whole, and get hands out its ids one at a time.
	 */
	class IdCacheManager {
		private Map<String, IdSegment> cached = Maps.newConcurrentMap();

		/**
		 * getAndDecrement gives each caller a distinct remaining value, so concurrent callers get
		 * distinct ids. Example: start 1, count 1000: first call sees 1000 and returns 1, the
		 * 1000th sees 1 and returns 1000, later calls see 0 or less and get -1. The counter keeps
		 * falling below zero, which the <= 0 check still covers.
		 */
		public long get(String idTableName) {
			IdSegment segment = cached.get(idTableName);
			if (segment == null) {
				return -1;
			}
			int delta = segment.incr.getAndDecrement();
			if (delta <= 0) {
				return -1;
			}
			return segment.start + (segment.count - delta);
		}

		/**
		 * Starts a new block whose first id is start; the remaining counter begins at count.
		 */
		public void put(String idTableName, long start, int count) {
			IdSegment segment = new IdSegment();
			segment.start = start;
			segment.count = count;
			segment.incr = new AtomicInteger(count);
			cached.put(idTableName, segment);
		}
	}

	/**
	 * One reserved id block: start is its first id, count its size, and incr the number of ids not
	 * yet handed out.
	 */
	class IdSegment {
		public long start;
		public int count;
		public AtomicInteger incr;

		@Override
		public String toString() {
			return "IdSegment [start=" + start + ", count=" + count + ", incr=" + incr + "]";
		}

	}

}
