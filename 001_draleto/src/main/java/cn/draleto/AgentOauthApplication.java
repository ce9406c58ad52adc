/*
 * Starts the Spring Boot application, which scans cn.draleto and its subpackages for components.
 */
package cn.draleto;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AgentOauthApplication {

    public static void main(String[] args) {
        SpringApplication.run(AgentOauthApplication.class, args);
    }
}
