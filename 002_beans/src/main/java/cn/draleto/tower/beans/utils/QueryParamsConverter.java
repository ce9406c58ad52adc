/*
 * Turns a QueryParams object into a MongoDB query by reflecting over the fields declared on its
 * runtime class. convert starts one QueryBuilder and hands each field to handleBuild, which drops
 * null, blank and QueryTransient fields and adds one criterion chosen by the field's QueryOperand,
 * or plain equality without one. ELEM, AND and OR fields hold nested QueryParams that are
 * converted recursively. Inherited fields are not read, since only getDeclaredFields is used.
 */
package cn.draleto.tower.beans.utils;

import cn.draleto.tower.beans.QueryOperator;
import cn.draleto.tower.beans.QueryParams;
import cn.draleto.tower.beans.annotation.QueryOperand;
import cn.draleto.tower.beans.annotation.QueryTransient;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.mongodb.QueryBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

public class QueryParamsConverter{

	/**
	 * Given a {@link QueryParams} instance, convert it to mongoDb {@link DBObject} for query condition
	 * 
	 * @param params - must not be null
	 */
	public static DBObject convert(QueryParams params){
		// A null params fails here with NullPointerException.
		Field[] fields = params.getClass().getDeclaredFields();
		QueryBuilder qb = QueryBuilder.start();
		for(Field field: fields){
			handleBuild(params, qb, field);
		}
		return qb.get();
	}
	
	/**
	 * 迭代处理每个field的query条件注解及其相关
	 */
	private static void handleBuild(QueryParams params, QueryBuilder qb, Field field){
		// Static fields come back as null, so they are skipped together with unset fields.
		Object value = QueryParamsConverter.getFieldValue(params, field);
		if(value == null){
			return;
		}
		// Empty or whitespace-only strings count as absent, so a blank input adds no condition.
		if (QueryParamsConverter.isEmptyStrValue(value)) {
			return;
		}
		QueryTransient[] transit = QueryParamsConverter.getTransientAnnotations(field);
		if(transit.length > 0){
			return;
		}
		QueryOperand[] anns = QueryParamsConverter.getAnnotations(field);
		if(anns.length == 0){
			// The Java field name becomes the key, e.g. status = "a" gives {status: "a"}.
			qb.put(field.getName()).is(value);
		}else{
			QueryOperand operand = anns[0];
			if (QueryParamsConverter.isEmptyStrValue(value)) {
				return;
			}
			String fieldName = field.getName();
			// A non-blank field() in the annotation redirects the criterion to that entity field.
			if(operand.field() != null && !operand.field().trim().isEmpty()){
				fieldName = operand.field();
			}
			if(operand.value() == QueryOperator.EQ){
				qb.put(fieldName).is(value);
			}else if(operand.value() == QueryOperator.NE){
				qb.put(fieldName).notEquals(value);
			}else if(operand.value() == QueryOperator.LIKE){ 
				// Needs a String value, else ClassCastException; Pattern.quote makes a literal,
				// case-insensitive substring match, so "a.b" matches "XA.BY" but not "axb".
				qb.put(fieldName).regex(Pattern.compile(Pattern.quote((String)value), Pattern.CASE_INSENSITIVE));
			}else if(operand.value() == QueryOperator.GT){
				qb.put(fieldName).greaterThan(value);
			}else if(operand.value() == QueryOperator.GTE){
				qb.put(fieldName).greaterThanEquals(value);
			}else if(operand.value() == QueryOperator.LT){
				qb.put(fieldName).lessThan(value);
			}else if(operand.value() == QueryOperator.LTE){
				qb.put(fieldName).lessThanEquals(value);
			}else if(operand.value() == QueryOperator.IN){
				qb.put(fieldName).in(value);
			}else if(operand.value() == QueryOperator.NIN){
				qb.put(fieldName).notIn(value);
			}else if(operand.value() == QueryOperator.EXISTS && value != null){
				// A true flag requires the field to be present and neither null nor empty;
				// otherwise an $or matches documents where it is missing, null or empty.
				Boolean boolValue = QueryParamsConverter.convertToBoolean(value);
				if(boolValue){
					qb.put(fieldName).exists(true).notIn(Lists.newArrayList(null, "")).get();
				}else{
					qb.or(QueryBuilder.start(fieldName).exists(false).get(), QueryBuilder.start(fieldName).in(Lists.newArrayList(null, "")).get());
				}
			}else if(operand.value() == QueryOperator.ELEM && value != null){
				// The nested QueryParams becomes the $elemMatch condition applied to the array's
				// elements.
				qb.put(fieldName).elemMatch(QueryParamsConverter.convertElemMatch(value));
			}else if(operand.value() == QueryOperator.OR && value != null){
				QueryParamsConverter.convertOr(qb, value);
			}else if(operand.value() == QueryOperator.AND && value != null){
				QueryParamsConverter.convertAnd(qb, value);
			}
		}
	}

	private static DBObject convertElemMatch(Object value){
		if(!(value instanceof QueryParams)){
			throw new RuntimeException("Query param of elemMatch must declared to QueryParams type");
		}
		QueryParams params = (QueryParams) value;
		return convert(params);
	}
	
	/**
	 * Converts the whole nested object into one condition joined by $and, skipping it when nothing
	 * was set.
	 */
	private static void convertAnd(QueryBuilder qb, Object value){
		if(!(value instanceof QueryParams)){
			throw new RuntimeException("Query param of elemMatch must declared to QueryParams type");
		}
		QueryParams params = (QueryParams) value;
		DBObject andDbObject = convert(params);
		if(!andDbObject.toMap().isEmpty()){
			qb.and(andDbObject);
		}
	}

	/**
	 * Each nested field is built in its own QueryBuilder and each non-empty result becomes one $or
	 * alternative, e.g. name="x" and code="y" give $or [{name: "x"}, {code: "y"}].
	 */
	private static void convertOr(QueryBuilder qb, Object value){
		if(!(value instanceof QueryParams)){
			throw new RuntimeException("Query param of OR must declared to QueryParams type");
		}
		QueryParams params = (QueryParams) value;
		Field[] fields = params.getClass().getDeclaredFields();
		for(Field field: fields){
			QueryBuilder subQb = QueryBuilder.start();
			handleBuild(params, subQb, field);
			if(!subQb.get().toMap().isEmpty()){
				qb.or(subQb.get());
			}
		}
	}

	/**
	 * setAccessible allows reading private fields; any reflection failure is rethrown as an
	 * unchecked RuntimeException.
	 */
	private static Object getFieldValue(QueryParams params, Field field){
		try{
			if(Modifier.isStatic(field.getModifiers())){
				return null;
			}
			field.setAccessible(true);
			Object value = field.get(params);
			return value;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns an empty array, not null, when the annotation is absent, which is what handleBuild
	 * tests.
	 */
	private static QueryOperand[] getAnnotations(Field field){
		QueryOperand[] anns = field.getAnnotationsByType(QueryOperand.class);
		return anns;
	}
	
	private static QueryTransient[] getTransientAnnotations(Field field){
		QueryTransient[] anns = field.getAnnotationsByType(QueryTransient.class);
		return anns;
	}
	
	/**
	 * Only String values can count as empty; any other type, even an empty collection, is kept.
	 */
	private static boolean isEmptyStrValue(Object filedVal){
		if (filedVal instanceof String) {
			String filedValStr = (String) filedVal;
			if (filedValStr == null || filedValStr.trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Strings match "true" ignoring case; numbers are truncated by longValue before the > 0 test,
	 * so 0.5 gives false; other types give false.
	 */
	private static Boolean convertToBoolean(Object target){
		if(target == null){
			return Boolean.FALSE;
		}
		if(target instanceof Boolean){
			return (Boolean) target;
		}
		if(target instanceof String){
			return ((String) target).toLowerCase().equals("true");
		}
		if(target instanceof Number){
			return ((Number) target).longValue() > 0;
		}
		return Boolean.FALSE;
	}

}
