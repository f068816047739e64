package com.fensalor.mq.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Pattern;

/**
 * Sql脚本解析,sql语句默认以分号分格开.
 * 
 */
public final class SqlParser {

    private SqlParser() {

    }

    /**
     * Group 1 keeps quoted literals, with '' escapes, intact; comments and line breaks match
     * without it and are replaced by a space.
     */
    private static final Pattern content_pattern = Pattern.compile("(?ms)('(?:''|[^'])*')|(--.*?$|/\\*.*?\\*/)|\n|\r");

    /**
     * 把整个sql文件内容的注解和不可见字符过滤掉，再以;分割解释出一条条的sql脚本内容
     * 
     * @param sqlfile
     * @throws Exception
     */
    public static String[] parseSqlContent(File sqlfile) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(sqlfile));
        int len = 0;
        char[] buf = new char[1024];
        StringBuilder sb = new StringBuilder();
        try {
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
        } finally {
            reader.close();
        }
        String content = sb.toString();
        content = content.trim();
        // Line breaks and comments become a space, so the tokens on either side of a line end stay
        // apart.
        content = content_pattern.matcher(content).replaceAll("$1 ");
        content = content.trim();
        // Splits only on semicolons outside quotes, since literals were kept verbatim; a
        // trailing semicolon yields no empty last entry.
        String[] sqls = content.split(";(?=(?:[^']*'[^']*')*[^']*$)");
        return sqls;

    }

    public static void main(String[] args) throws Exception {
        File sf = new File("sqlserver.sql");
        String[] content = parseSqlContent(sf);
        for (String s : content) {
            System.out.println(s);
            System.out.println("******");
        }

    }

}
