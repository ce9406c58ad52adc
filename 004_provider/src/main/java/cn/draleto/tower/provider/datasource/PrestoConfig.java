/*
 * Builds a pooled JDBC data source for a Presto server, with host and port read from properties
 * (defaults localhost and 18080), and passes that data source to the PrestoProvider bean through
 * Spring injection.
 */
package cn.draleto.tower.provider.datasource;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class PrestoConfig {
    @Value("${presto.host:localhost}")
    public String hostName;
    @Value("${presto.port:18080}")
    public String port;

    public @Bean
    DataSource connectionFactory() {
        final String jdbcConnectUrl = String.format("jdbc:presto://%s:%s/hive/default", hostName, port);

        // create data source
        HikariDataSource hikariDataSource = new HikariDataSource();
        hikariDataSource.setDriverClassName("com.facebook.presto.jdbc.PrestoDriver");
        hikariDataSource.setJdbcUrl(jdbcConnectUrl);
        // The pool holds up to 10 connections and keeps 5 idle, and a borrow waits up to 60
        // seconds.
        hikariDataSource.setMaximumPoolSize(10);
        hikariDataSource.setMinimumIdle(5);
        hikariDataSource.setIdleTimeout(10000);
        hikariDataSource.setConnectionTimeout(60000);
        hikariDataSource.setUsername("root");
        hikariDataSource.setPassword(null);
        hikariDataSource.setAutoCommit(false);

        return hikariDataSource;
    }

    @Bean
    public PrestoProvider prestoProvider(DataSource dataSource) {
        return new PrestoProvider(dataSource);
    }
}
