/*
 * Loads a properties file once per path and serves lookups from it. getInstance caches instances
 * in a static map keyed by the exact path string and builds one on the first request, so later
 * calls with that path share the loaded Properties. A missing file yields empty Properties rather
 * than an error.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * properties文件容器
 * 适合加载一般的properties文件
 */
public class PropContainer {
    private static final Logger log = LoggerFactory.getLogger(PropContainer.class);

    private Properties properties;
    // 字符集
    private static String charset = "UTF-8";
    private static Map<String,PropContainer> map = new HashMap<>(); //按路径缓存的实例集合

    /**
     * @param propertiesWay 配置文件路径
     */
    private PropContainer(String propertiesWay) {
        initConfig(propertiesWay);
    }

    /**
     * Synchronized so that two threads asking for a new path at once do not both load the file or
     * replace each other's map entry.
     */
    public static synchronized PropContainer getInstance(String propertiesWay){
        if(map.containsKey(propertiesWay)){
            return map.get(propertiesWay);
        }
        PropContainer p = new PropContainer(propertiesWay);
        map.put(propertiesWay,p);
        return p;
    }

    private void initConfig(String propertiesWay) {
        File file = new File(propertiesWay);
        // Created before the existence check, so properties is non-null even when the file is
        // absent.
        properties = new Properties();
        // 判断配置文件是否存在
        if (file.exists()) {
            log.info("配置文件路径---->>{}", propertiesWay);
            // Reads through a UTF-8 reader, since Properties.load on a raw stream assumes
            // ISO-8859-1.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(propertiesWay), charset);) {
                properties.load(in);
            }catch (FileNotFoundException e) {
                System.out.println("配置文件未找到");
            } catch (IOException e) {
                System.out.println("配置文件读取异常");
            }finally {
                System.out.println("加载properties文件内容完成...........");
                System.out.println("properties文件内容："+properties);
            }
        }
    }


    /**
     * 获取值，不存在时返回默认值
     *
     * @param key          配置文件中的键
     * @param defaultValue 默认值
     * @return String
     */
    public String getProperty(String key, String defaultValue) {
        if (properties == null) {
            return defaultValue;
        }
        // The default is returned only for a missing key; a key present with an empty value yields
        // "".
        return properties.getProperty(key, defaultValue);
    }

    /**
     * 获取值
     *
     * @param key 键
     * @return String
     * @throws RuntimeException
     */
    public String getProperty(String key) throws RuntimeException {
        String tmp = properties.getProperty(key);
        // Blank covers missing, empty and whitespace-only values, and all of them throw.
        if (StringUtils.isBlank(tmp)) {
            throw new RuntimeException("属性为空！" + key);
        }
        return tmp;
    }

    /**
     * 获取对应的int
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return int
     */
    public int getInt(String key, int defaultValue) {
        String prop = getProperty(key, "");
        // isDigits accepts only plain digits, so "-5" or " 7" give the default; a digit string
        // beyond int range, such as "3000000000", passes and then makes parseInt throw
        // NumberFormatException.
        if ("".equals(prop) || !NumberUtils.isDigits(prop)) {
            return defaultValue;
        } else {
            return Integer.parseInt(prop);
        }
    }

    /**
     * 是否存在某属性
     *
     * @param key String
     * @return true：存在
     */
    public boolean containsKey(String key) {
        if (properties != null && properties.containsKey(key)) {
            return true;
        }
        return false;
    }
}
