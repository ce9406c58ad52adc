package cn.draleto.tower.core.multiroutes;

import cn.draleto.tower.core.annotation.RouteAdmin;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** An admin controller with two class paths, which RouteCollector refuses. */
@RestController
@RouteAdmin(m = "content", s = "multi")
@RequestMapping({"/a", "/b"})
public class MultiPathController {
}
