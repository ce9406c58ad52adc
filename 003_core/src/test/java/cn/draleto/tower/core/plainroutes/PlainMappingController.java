/*
 * Test controller that gives the route collector admin sub-routes declared three ways: a plain
 * RequestMapping with no HTTP method, a RequestMapping limited to PUT, and a GetMapping with no
 * path, which maps to the class path itself.
 */
package cn.draleto.tower.core.plainroutes;

import cn.draleto.tower.core.annotation.RouteAdmin;
import cn.draleto.tower.core.annotation.SubRoute;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/** Admin routes mapped without a method, with a plain request mapping and without a path. */
@RestController
@RouteAdmin(m = "content", s = "plain")
@RequestMapping("/admin/plain")
public class PlainMappingController {

    /**
     * The mapping names no method, so this route matches every HTTP method.
     */
    @SubRoute("any")
    @RequestMapping("/any")
    public String any() {
        return "";
    }

    @SubRoute("put")
    @RequestMapping(path = "/put", method = RequestMethod.PUT)
    public String put() {
        return "";
    }

    @SubRoute("root")
    @GetMapping
    public String root() {
        return "";
    }
}
