/*
 * Pushes the results of methods annotated with SearchSync to a search index through the first
 * SearchSyncStrategy that accepts the annotation's resource class. The return value decides what
 * is synced: a non-empty collection as a whole, or a single Searchable. The annotation's deleted
 * flag is passed along, and the return value is handed back unchanged in every case.
 */
package cn.draleto.tower.core.annotation.support;

import cn.draleto.tower.core.annotation.SearchSync;
import cn.draleto.tower.core.search.SearchSyncStrategy;
import cn.draleto.tower.core.search.Searchable;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class SearchSyncAspect {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private List<SearchSyncStrategy<? extends Searchable>> strategies;

	public SearchSyncAspect(List<SearchSyncStrategy<? extends Searchable>> strategies) {
		this.strategies = strategies;
	}
	
	@Around("@annotation(cn.draleto.tower.core.annotation.SearchSync)")
	public Object execute(ProceedingJoinPoint joinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method method = signature.getMethod();
		SearchSync searchSync = method.getAnnotation(SearchSync.class);
		Class<?> resourceClazz = searchSync.value();
		
		@SuppressWarnings("unchecked")
		SearchSyncStrategy<Searchable> strategy = (SearchSyncStrategy<Searchable>) getSearchSycnStrategy(resourceClazz);
		// The strategy is chosen before the call, but the method still runs when none matches, and
		// only a warning is logged then.
		Object result = joinPoint.proceed();
		if (strategy == null) {
			logger.warn("not found search synchronize handle strategy");
			return result;
		}
		if (result == null) {
			return result;
		}
		if (result instanceof Collection) {
			// The cast is unchecked, so the elements are assumed to be Searchable.
			Collection<Searchable> collections = (Collection<Searchable>) result;
			if (!collections.isEmpty()) {
				strategy.syncToElastic(collections, searchSync.deleted());
			}
		} else if (result instanceof Searchable) {
			strategy.syncToElastic((Searchable) result, searchSync.deleted());
		} else {
			logger.warn("method return is not searchable instance");
		}
		return result;
	}
	
	private SearchSyncStrategy<? extends Searchable> getSearchSycnStrategy(Class<?> clazz) {
		// List order decides which strategy wins when several accept the same class.
		for (SearchSyncStrategy<? extends Searchable> strategy : strategies) {
			if (strategy.accept(clazz)) {
				return strategy;
			}
		}
		return null;
	}
	
}
