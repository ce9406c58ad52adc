/*
 * Pagination result serialized as JSON, holding offset, limit, total count and the rows of one
 * page. The valueOf factories fill it: the two-argument and Page variants set only count and rows,
 * so offset and limit stay null and, under NON_NULL, are left out of the JSON.
 */
package cn.draleto.tower.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Output object that encapsulate common pagination structure
 * @param <T> the POJO entity type
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimplePage<T>{
	private Integer offset;  // 偏移量
	private Integer limit;  // 每页记录数
	private long count;  // 分页总记录数
	private List<T> datas = Lists.newArrayList();  // 结果集
	
	/**
	 * The given list replaces the default empty one; passing null makes datas null, which is then
	 * omitted from JSON.
	 */
	public static <T> SimplePage<T> valueOf(long count, List<T> datas){
		SimplePage<T> pd = new SimplePage<T>();
		pd.count = count;
		pd.datas = datas;
		return pd;
	}
	
	public static <T> SimplePage<T> valueOf(Integer offset, Integer limit, long count, List<T> datas){
		SimplePage<T> pd = new SimplePage<T>();
		pd.offset = offset;
		pd.limit = limit;
		pd.count = count;
		pd.datas = datas;
		return pd;
	}
	
	/**
	 * Takes the total across all pages but only the current page's content from a Spring Data
	 * Page.
	 */
	public static <T> SimplePage<T> valueOf(Page<T> page){
		SimplePage<T> pd = new SimplePage<T>();
		pd.count = page.getTotalElements();
		pd.datas = page.getContent();
		return pd;
	}
	

	public Integer getOffset(){
		return offset;
	}

	public void setOffset(Integer offset){
		this.offset = offset;
	}

	public Integer getLimit(){
		return limit;
	}

	public void setLimit(Integer limit){
		this.limit = limit;
	}

	public List<T> getDatas(){
		return datas;
	}

	public void setDatas(List<T> datas){
		this.datas = datas;
	}

	public long getCount(){
		return count;
	}

	public void setCount(long count){
		this.count = count;
	}

	@Override
	public String toString(){
		return "SimplePage [datas=" + datas + ", count="+ count+"]";
	}
}
