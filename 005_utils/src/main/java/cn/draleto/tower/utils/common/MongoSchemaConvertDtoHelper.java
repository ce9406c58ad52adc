/*
 * Generates Java model class source from a JavaScript schema file. generateModel reads the file
 * into lines, and pickFields pulls name-to-type pairs from lines containing "type".
 * convertFieldType turns each pair into a field declaration, and packClassFile wraps the
 * declarations in a class body; the text is returned, not written to disk.
 */
package cn.draleto.tower.utils.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MongoSchemaConvertDtoHelper {

    public static final String BASE_PATH = "/Users/developer/Documents/WorkSpace/ntt-node-model/";

    public static void main(String[] args) {
        String file = generateModel(BASE_PATH, "domain/group/Group.js", "Group");
        System.out.println(file);
    }

    public static String generateModel(String basePath, String mongoPath, String table){
        String filePath = String.format("%s%s", basePath, mongoPath);
        // The class name is the file name without its extension, e.g. "domain/group/Group.js"
        // gives "Group". ".js" must follow the last slash, or substring throws.
        String domain = mongoPath.substring(mongoPath.lastIndexOf("/") + 1, mongoPath.indexOf(".js"));
        List<String> rows = readTxtFileIntoStringArrList(filePath);
        Map<String, String> fieldsMap = pickFields(rows);
        List<String> fields = convertFieldType(fieldsMap);
        String file = packClassFile(table, domain, fields);
        return file;
    }


    public static List<String> readTxtFileIntoStringArrList(String filePath) {
        List<String> list = new ArrayList<String>();
        try {
            File file = new File(filePath);
            // A missing file prints a message and yields an empty list; a read error prints the
            // trace and returns the lines read so far.
            if (file.isFile() && file.exists()) {
                InputStreamReader read = new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8);
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    list.add(lineTxt);
                }
                bufferedReader.close();
                read.close();
            } else {
                System.out.println("找不到指定的文件");
            }
        } catch (Exception e) {
            System.out.println("读取文件内容出错");
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The text before the first colon is the field and the text after the second colon is the
     * type. e.g. "  name: { type: String }," splits into three parts; the third, " String },", has
     * its comma at index 9, so "}," is blanked and the first 9 chars, trimmed, give "String".
     * Without a comma the closing brace is dropped instead. Lines with fewer than three parts are
     * skipped, and a repeated field keeps its first position but takes the later type.
     */
    public static Map<String, String> pickFields(List<String> rows){
        Map<String,String> fieldsMap = new LinkedHashMap<>();
        boolean isObject = false;
        for (String row : rows) {
            if(!checked(row, isObject)) continue;
            if(!row.contains("type")) continue;
            String[] str = row.split(":");
            String field = str[0].trim();
            if(str.length < 3) continue;
            int index = str[2].indexOf(",");
            String type = "";
            if(index < 0){
                type = str[2].replace("}", "").trim();
            }else{
                type = str[2].replace("},", "  ").substring(0, index).trim();
            }
            fieldsMap.put(field, type);
        }
        return fieldsMap;
    }

    private static Boolean checked(String row, Boolean isObject) {
        if(StringHelper.isBlank(row)){
            return true;
        }
        if("],".equals(row.trim()) || "},".equals(row.trim())){
            isObject = false;
        }
        return true;
    }

    /**
     * Only the exact value "Number" is mapped: to Long when the name contains userId or familyId,
     * otherwise to Integer. Other values pass through. A bracketed value is wrapped in List, so
     * "[String]" gives List<String>, and "[Number]" gives List<Number> because it skipped the
     * Number mapping.
     */
    public static List<String> convertFieldType(Map<String,String> fieldsMap){
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> entry : fieldsMap.entrySet()) {
            String type = entry.getValue();
            if("Number".equals(entry.getValue())){
                boolean isBizUid = entry.getKey().contains("userId")
                        || entry.getKey().contains("familyId")
                        || entry.getKey().contains("familyId")
                        || entry.getKey().contains("familyId");
                type = isBizUid ? "Long" : "Integer";
            }else if("Date".equals(entry.getValue())){
                type = "Date";
            }
            if(entry.getValue().contains("[") && entry.getValue().contains("]")){
                type = String.format("List<%s>", type.replace("[", "").replace("]", "")) ;
            }
            String col = String.format("private %s %s;", type, entry.getKey());
            fields.add(col);
        }
        return fields;
    }

    public static String packClassFile(String table, String domain, List<String> cols){
        StringBuffer lines = new StringBuffer();
        lines.append("package cn.draleto.pandora.datasource.mongodb.business;").append("\n").append("\n")
            .append("import java.util.Date;").append("\n").append("\n")
            .append("import java.util.List;").append("\n")
            .append("\n")
            .append("@Document(\"").append(table.toLowerCase()).append("\")").append("\n")
            .append("public class ").append(domain).append(" extends BaseModel").append(" {").append("\n")
            .append("\n");

        for (String field : cols) {
            lines.append("\t").append(field).append("\n").append("\n");
        }
        lines.append("}");

        return lines.toString();
    }

}
