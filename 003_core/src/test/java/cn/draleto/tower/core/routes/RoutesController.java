/*
 * Test controller whose class path ends in a slash while its method paths mix leading-slash and
 * bare forms, with one endpoint left without SubRoute, for the route scan to join and filter.
 */
package cn.draleto.tower.core.routes;

import cn.draleto.tower.core.annotation.RouteAdmin;
import cn.draleto.tower.core.annotation.SubRoute;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Admin routes that RouteCollector scans in the Mongo test. */
@RestController
@RouteAdmin(m = "content", s = "album")
@RequestMapping("/admin/album/")
public class RoutesController {

    @SubRoute("list")
    @GetMapping("/list")
    public String list() {
        return "";
    }

    @SubRoute("save")
    @PostMapping("save")
    public String save() {
        return "";
    }

    /**
     * Unlike the other two endpoints, this one carries no SubRoute.
     */
    @GetMapping("/open")
    public String open() {
        return "";
    }
}
