package cn.draleto.tower.beans;

/**
 * The supported small set of sql like query and logical operator.
 */
public enum QueryOperator{
	GT,  // greater than
	GTE,  // greater than and equal to
	LT,  // less than
	LTE,  // less than and equal to
	NE,  // not equal to
	IN,  // in
	NIN,  // not in
	EQ,  // equal to
	LIKE,  // like
	EXISTS,  // has the field if non empty
	/**
	 * ELEM, OR and AND need a nested QueryParams value, not a plain value.
	 */
	ELEM,  // elemMatch
	OR,	// or 
	AND  // and
}
