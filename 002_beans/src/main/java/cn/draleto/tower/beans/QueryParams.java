package cn.draleto.tower.beans;

/**
 * Base type of query parameter objects. Their fields, optionally annotated with
 * {@link cn.draleto.tower.beans.annotation.QueryOperand}, are converted to a mongoDB query
 * by {@link cn.draleto.tower.beans.utils.QueryParamsConverter}.
 * 
 * For {@link QueryOperator#ELEM}, {@link QueryOperator#OR} and {@link QueryOperator#AND}, the value of the annotated field
 * must itself be a {@link QueryParams} object.
 */
public abstract class QueryParams{

}
