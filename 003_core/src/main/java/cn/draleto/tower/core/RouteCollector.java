/*
 * On Spring startup, scans basePackage for @RestController classes and, on Linux hosts only, syncs
 * the routes of controllers carrying RouteAdmin into the Mongo collection "apiaccesses" for this
 * moduleCode. Each SubRoute method becomes a record with a "METHOD:path" url and a
 * "subModule-bizFunction" name. The route is matched against the records loaded once at the start:
 * a match is updated in place by its uid, and a route with no match is inserted with a uid drawn
 * from a counter in "uids". After every controller is processed, stored records that no collected
 * route matched are deleted.
 */
package cn.draleto.tower.core;

import cn.draleto.tower.core.annotation.RouteAdmin;
import cn.draleto.tower.core.annotation.SubRoute;
import cn.draleto.tower.utils.clazz.ClassHelper;
import cn.draleto.tower.utils.common.CollectionHelper;
import cn.draleto.tower.utils.common.StringHelper;
import cn.draleto.tower.utils.io.PathHelper;
import cn.draleto.tower.utils.script.ScriptHelper;
import cn.draleto.tower.utils.type.TypeConverterFactory;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接口收集
 *
 */
public class RouteCollector implements InitializingBean {
    private Logger LOG = LoggerFactory.getLogger(RouteCollector.class);
    
    /**
     * Separates the HTTP method from the path in a url, e.g. "GET:/admin/order/list";
     * findApiAccess splits on it and compares only the part at index 1.
     */
    private final static String PATH_SPLITOR = ":";
    
    private MongoTemplate template;
    private String basePackage;
    /**
     * Scopes which stored records are loaded, and so which ones can be updated or deleted; it must
     * be non-blank.
     */
    private String moduleCode;

    public RouteCollector(MongoTemplate template, String basePackage, String moduleCode) {
        this.template = template;
        this.basePackage = basePackage;
        this.moduleCode = moduleCode;
    }

    @Override
	public void afterPropertiesSet() throws Exception {
    	// A blank module code throws IllegalArgumentException here and fails bean initialisation
    	// before any scanning.
    	Assert.isTrue(!StringHelper.isBlank(moduleCode), "Project module code is blank, please configuration");
    	
	    // Passing false turns off the default @Component filters, so only classes annotated with
	    // @RestController become candidates.
	    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
	    scanner.addIncludeFilter(new AnnotationTypeFilter(RestController.class));
        List<Class<?>> clazzes = Lists.newArrayList();
        for (BeanDefinition beanDefinition : scanner.findCandidateComponents(this.basePackage)) {
            // A class that cannot be loaded throws ClassNotFoundException, which
            // afterPropertiesSet passes on.
            Class<?> clazz = Class.forName(beanDefinition.getBeanClassName());
            clazzes.add(clazz);
        }
        
        // 开发机（非Linux）不收集
        boolean isDevMachine = !ScriptHelper.isLinux();
        // Scanning has already run by this point, but returning here skips every database read and
        // write.
        if (isDevMachine) {
        	return;
        }
        
        // 获取当前模块在数据库中的接口列表
        List<ApiAccess> oldApiAccesss = listApiAccess(moduleCode);
        // Every route seen in this run is collected here, and the final cleanup deletes stored
        // records that match none of them.
        List<ApiAccess> apiAccesss = Lists.newArrayList();
        
        // An empty scan returns before the cleanup, so stored records stay untouched rather than
        // all being deleted.
        if (clazzes.isEmpty()) {
            LOG.warn("collect route information is empty");
            return;
        }
        
        for (Class<?> clazz : clazzes) {
            RouteAdmin routeAdmin = ClassHelper.getAnnotation(clazz, RouteAdmin.class);
            if (routeAdmin == null) {
                continue;
            }
            
            // Spring's findAnnotation also searches superclasses, interfaces and meta-annotations.
            RequestMapping requestMapping = AnnotationUtils.findAnnotation(clazz, RequestMapping.class);
            if (requestMapping == null) {
                continue;
            }
            
            String pathPrefix = "";
            String[] paths = requestMapping.path();
            // Exactly one class-level path is required; a @RequestMapping with no path also
            // reaches the throw and aborts startup.
            if (paths.length == 1) {
                pathPrefix = paths[0];
            } else {
                throw new RuntimeException("not support multiple path on admin application controller");
            }
            
            String module = routeAdmin.m();
            String subModule = routeAdmin.s();
            
            // Only public methods are considered, including inherited ones.
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
            	// getDeclaredAnnotation sees SubRoute only when it is placed directly on the
            	// method, not when it is used as a meta-annotation.
            	SubRoute subRoute = method.getDeclaredAnnotation(SubRoute.class);
            	if (subRoute == null) {
            		continue;
            	}
            	
            	String bizFunction = subRoute.value();
            	// Null when the method has no request mapping; such methods are skipped and not
            	// registered.
            	RouteInfo routeInfo = getRequestMethod(method);
            	if (routeInfo == null) {
            		continue;
            	} 
            	
            	// 注册权限
            	LOG.info("collect route information from {}#{} : [ {} - {} - {} ]", clazz.getName(), method.getName(), module, subModule, bizFunction);
            	String path = PathHelper.join(pathPrefix, routeInfo.path);
            	// The joined path overwrites the method-level path so that getUrl below, and the
            	// update or insert, use the full route.
            	routeInfo.path = path;
            	
            	ApiAccess apiAccess = new ApiAccess();
            	// E.g. s "order" and value "refund" give the name "order-refund".
            	apiAccess.name = getName(subModule, bizFunction);
            	apiAccess.url = routeInfo.getUrl();
            	apiAccesss.add(apiAccess);
            	
            	// 查询是否存在，如果存在就更新，否则插入
            	ApiAccess existApiAccess = findApiAccess(oldApiAccesss, apiAccess);
            	// A match keeps its stored uid, and updateApiAccess rewrites its bundle, name, url
            	// and moduleCode.
            	if (existApiAccess != null) {
            		updateApiAccess(existApiAccess.uid, routeInfo, module, subModule, bizFunction);
            	} else {
            		addApiAccess(routeInfo, module, subModule, bizFunction);
            	}
            	
            	LOG.info("collect route information [ {}:{} ]", routeInfo.method, path);
            }
        }
        
        // 清理需要删除的接口
        clearInvalidApiAccess(apiAccesss, oldApiAccesss);
    }
    
    /**
     * Reuses the findApiAccess rule with the roles swapped: each stored record is the probe, and
     * it is deleted by uid when no collected route matches it.
     */
    private void clearInvalidApiAccess(List<ApiAccess> apiAccesss, List<ApiAccess> oldApiAccesss) {
    	// 遍历oldApis，如果不存在就删除
    	for (ApiAccess oldApiAccess : oldApiAccesss) {
    		ApiAccess equalApi = findApiAccess(apiAccesss, oldApiAccess);
    		if (equalApi == null) {
    			template.getCollection("apiaccesses").deleteOne(new BasicDBObject("uid", oldApiAccess.uid));
    		}
    	}
	}

	/**
     * 查找：url相同，或路径相同且名称相同
     */
    private ApiAccess findApiAccess(List<ApiAccess> apiAccesss, ApiAccess apiAccess) {
    	// A stored entry matches on an identical url, or on the same path together with the same
    	// name.
    	Optional<ApiAccess> apiAccessOpt = CollectionHelper.get(apiAccesss, a -> {
    		if (a.url.equals(apiAccess.url)) {
    			return true;
    		} else {
    			// E.g. stored "GET:/a/list" and probe "POST:/a/list" with equal names match
    			// through the suffix ":/a/list", so a changed HTTP verb updates the record instead
    			// of inserting a new one.
    			String[] pathComponent = a.url.split(PATH_SPLITOR);
    			if (apiAccess.url.endsWith(String.format("%s%s", PATH_SPLITOR, pathComponent[1])) && apiAccess.name.equals(a.name)) {
    				return true;
    			}
    		}
    		
    		return false;
    	});
    	
    	 return apiAccessOpt.orElse(null);
    }
    
    /**
     * 获取所在项目的接口列表
     */
    private List<ApiAccess> listApiAccess(String moduleCode) {
    	// Only records whose moduleCode equals this module are loaded, so other modules' records
    	// are never matched or deleted.
    	FindIterable<Document> iter = template.getCollection("apiaccesses").find(new BasicDBObject("moduleCode", moduleCode));
    	List<ApiAccess> results = Lists.newArrayList();
    	Consumer<Document> consumer = doc -> {
    		ApiAccess apiAccess = new ApiAccess();
    		
    		// The stored uid value is converted to Integer through TypeConverterFactory.
    		Integer uid = TypeConverterFactory.convert(doc.get("uid"), Integer.class);
            String url = doc.getString("url");
            
            apiAccess.uid = uid;
            apiAccess.url = url;
            apiAccess.name = doc.getString("name");
            
            results.add(apiAccess);
    	};
    	
    	iter.forEach(consumer);
    	
    	return results;
    }
    
    private void addApiAccess(RouteInfo routeInfo, String module, String subModule, String bizFunc) {
    	Document apiAccess = new Document();
		// The uid is drawn from the shared counter before the insert, so each inserted record gets
		// the next counter value.
		Integer uid = getUid();
        apiAccess = new Document();
        apiAccess.put("uid", uid);
        // "bundle" holds the RouteAdmin m value, and "name" combines the s value with the SubRoute
        // value.
        apiAccess.put("bundle", module);
        apiAccess.put("moduleCode", moduleCode);
        apiAccess.put("name", getName(subModule, bizFunc));
        apiAccess.put("url", routeInfo.getUrl());
        
        template.getCollection("apiaccesses").insertOne(apiAccess);
    }
    
    private void updateApiAccess(Integer uid, RouteInfo routeInfo, String module, String subModule, String bizFunc) {
    	// $set changes only these four fields; uid and any other stored fields are kept.
    	BasicDBObject updated = new BasicDBObject("$set", new BasicDBObject("bundle", module)
                .append("name", getName(subModule, bizFunc))
                .append("url", routeInfo.getUrl())
                .append("moduleCode", moduleCode));
    	
    	 template.getCollection("apiaccesses").updateOne(new BasicDBObject("uid", uid), updated);
    }
    
    private String getName(String subModule, String bizFunc) {
    	return String.format("%s-%s", subModule, bizFunc);
    }
    
    /**
     * The $inc is atomic, and upsert creates the counter document named "apiAccess" on first use,
     * so the first uid is 1. AFTER returns the incremented value, e.g. a counter at 41 yields 42.
     */
    private Integer getUid() {
        BasicDBObject query = new BasicDBObject("name", "apiAccess");
        BasicDBObject update = new BasicDBObject("$inc", new BasicDBObject("uid", 1));
        FindOneAndUpdateOptions options = new FindOneAndUpdateOptions();
        options.returnDocument(ReturnDocument.AFTER).upsert(true);
        Document doc = template.getCollection("uids").findOneAndUpdate(query, update, options);
        
        return TypeConverterFactory.convert(doc.get("uid"), Integer.class);
    }

    private RouteInfo getRequestMethod(Method method) {
    	// The merged @RequestMapping carries the method and path of @GetMapping and the other
    	// composed mappings as well as its own.
    	RequestMapping requestMappging = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
    	// Null means the method has no mapping annotation at all.
    	if (requestMappging == null) {
    		return null;
    	}
    	
		RouteInfo routeInfo = new RouteInfo();
    	// Only the first HTTP method and the first path are registered: no method counts as GET and
    	// no path as the controller's own path. Verbs other than the five below leave path unset.
    	RequestMethod reqMethod = requestMappging.method().length == 0 ? RequestMethod.GET : requestMappging.method()[0];
        routeInfo.method = reqMethod.name();
        
        if (EnumSet.of(RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.PATCH).contains(reqMethod)) {
            routeInfo.path = requestMappging.path().length == 0 ? "" : requestMappging.path()[0];
        }
        
        return routeInfo;
    }
    
    /**
     * Holds either a stored record (uid set) or a route collected in this run (uid left null).
     */
    public static class ApiAccess {
        public Integer uid;
        public String url;
        public String name;
    }

    public static class RouteInfo {
        public String method;
        public String path;

        public String getUrl() {
            // The method is upper-cased, e.g. POST with path "/admin/order/refund" gives
            // "POST:/admin/order/refund".
            return String.format("%s%s%s", method.toUpperCase(), PATH_SPLITOR, path);
        }
    }
}
