/*
 * Runs SQL text against the injected data source and returns the result in one of three shapes: a
 * row count, the integer in the first row and column, or a list of beans filled by reflection.
 * Each public method opens its own connection, statement and result set in try-with-resources, so
 * all three close on every path. Failures are logged instead of thrown: the count methods return
 * -1 and getResult returns an empty list.
 */
package cn.draleto.tower.provider.datasource;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PrestoProvider {
    private DataSource dataSource;

    public PrestoProvider(DataSource dataSource){
        this.dataSource = dataSource;
    }

//    获取结果数量
    public int getResultCnt(String sql) {

        int rowCount = 0;

        try (
                Connection conn = dataSource.getConnection();
                PreparedStatement psmt = conn.prepareStatement(sql);
                ResultSet rs = psmt.executeQuery()) {
            // Rows are counted on the client, one at a time, so 3 returned rows give 3 and an
            // empty result gives 0.
            while (rs.next()) {
                rowCount++;
            }

        } catch (Exception e) {
            rowCount = -1;
            log.error("query error: sql {}, msg {} ", sql, e.getMessage());
            log.error("error: {}", e);
        }

        return rowCount;
    }

//    获取总数（第一行第一列）
    public int getTotalCount(String sql) {

        int rowCount = 0;

        try (
                Connection conn = dataSource.getConnection();
                PreparedStatement psmt = conn.prepareStatement(sql);
                ResultSet rs = psmt.executeQuery()) {

            // Only the first row is read, and with no rows the method returns 0.
            if (rs.next()) {
                rowCount = rs.getInt(1);
            }

        } catch (Exception e) {
            rowCount = -1;
            log.error("query error: sql {}, msg {} ", sql, e.getMessage());
            log.error("error: {}", e);
        }

        return rowCount;
    }

    public <T> List<T> getResult(String sql, Class<T> clazz) {

        List<T> result = Lists.newArrayList();

        try (
                Connection conn = dataSource.getConnection();
                PreparedStatement psmt = conn.prepareStatement(sql);
                ResultSet rs = psmt.executeQuery()) {

            // If conversion fails partway, result keeps its empty initial list, so callers get
            // either every row or none.
            result = convertRsToBean(rs, clazz);

        } catch (Exception e) {
            log.error("query error: sql {}, msg {} ", sql, e.getMessage());
            log.error("error: {}", e);
        }
        
        return result;
    }

    /**
     * Each column name is matched case-insensitively to a field declared on clazz itself, so a
     * column UID fills the field uid. Columns with no matching field are skipped, and unmatched
     * fields keep their defaults. clazz needs an accessible no-arg constructor, and each getObject
     * value must be assignable to its field.
     */
    private static <T> List<T> convertRsToBean(ResultSet rs, Class<T> clazz)
            throws SQLException, InstantiationException, IllegalAccessException {

        List<T> result = Lists.newArrayList();

//        获取实体对象的字段
        Field[] fields = clazz.getDeclaredFields();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCnt = rsmd.getColumnCount();

        while (rs.next()) {
            T obj = clazz.newInstance();
            for (int i = 1; i <= columnCnt; i++) {
                Object value = rs.getObject(i);  // 根据查询结果集的属性取其属性值
                for (int j = 0; j < fields.length; j++) {
                    Field field = fields[j];
                    if (field.getName().equalsIgnoreCase(rsmd.getColumnName(i))) {
                        boolean flag = field.isAccessible();  // 得到属性的访问权限
                        field.setAccessible(true);  // 设置属性的访问权限为true
                        field.set(obj, value);
                        field.setAccessible(flag);  // 恢复属性的访问权限
                    }
                }
            }
            result.add(obj);
        }
        
        return result;
    }
}
