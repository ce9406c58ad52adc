/*
 * Turns offset, limit and sort into a Spring Pageable whose page number and size come from limit
 * but whose offset is the raw offset, so a skip need not be a multiple of limit.
 */
package cn.draleto.tower.beans;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Input object of paged queries: skips offset records and takes limit.
 * sort is a comma separated list of fields, a leading "-" sorts that field descending.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class PageAdapter{
	private int offset;  // 偏移量
	private int limit;  // 每页记录数
	private String sort;  // 排序，如 "-created,uid"

	public Pageable get(){
		Sort pageSort = Sort.unsorted();
		if (sort != null && !sort.trim().isEmpty()) {
			for (String field : sort.split(",")) {
				String name = field.trim();
				pageSort = pageSort.and(name.startsWith("-") ? Sort.by(Sort.Direction.DESC, name.substring(1)) : Sort.by(name));
			}
		}
		final long skip = offset;
		// Example: offset 5 and limit 2 give page 2 of size 2, yet getOffset returns 5 instead of
		// 4; a limit of 0 or below is treated as 1.
		return new PageRequest(offset / Math.max(limit, 1), Math.max(limit, 1), pageSort){
			private static final long serialVersionUID = 1L;

			@Override
			public long getOffset(){
				return skip;
			}
		};
	}
}
