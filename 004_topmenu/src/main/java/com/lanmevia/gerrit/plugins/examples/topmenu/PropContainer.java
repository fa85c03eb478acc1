/*
 * Loads a properties file as UTF-8 and caches one instance per path string in a static map, which
 * only the synchronized getInstance reads or fills. Callers then use the lookups: a lenient
 * getProperty with a default, a strict getProperty that throws on blank values, a digit-only
 * getInt, and containsKey.
 */
package com.lanmevia.gerrit.plugins.examples.topmenu;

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

public class PropContainer {
    private static final Logger log = LoggerFactory.getLogger(PropContainer.class);
    private Properties properties;
    private static String charset = "UTF-8";

    /**
     * Keys are exact path strings, so two spellings of the same file load it twice, and entries
     * are never removed.
     */
    private static Map<String, PropContainer> map = new HashMap<String, PropContainer>();

    private PropContainer(String propertiesWay) {
        initConfig(propertiesWay);
    }
    
    /**
     * Synchronized so two callers cannot both build and store an instance for the same path.
     */
    public static synchronized PropContainer getInstance(String propertiesWay) {
    	if(map.containsKey(propertiesWay)) {
    		return map.get(propertiesWay);
    	}else {
    		PropContainer p = new PropContainer(propertiesWay);
    		map.put(propertiesWay, p);
    		return p;
    	}
    }

    /**
     * 加载文件
     * @param propertiesWay
     */
    private void initConfig(String propertiesWay) {
        File file = new File(propertiesWay);
        // Assigned before the existence check, so a missing file leaves an empty set of properties
        // rather than null.
        properties = new Properties();
        if (file.exists()) {
        	log.info("配置文件路径---->>{}", propertiesWay);
            // Reading through a UTF-8 reader keeps non-Latin values intact, which
            // Properties.load(InputStream) would decode as ISO-8859-1.
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(propertiesWay), charset)) {
                properties.load(in);
            } catch (FileNotFoundException e) {
                System.out.println("配置文件未找到");
            } catch (IOException e) {
                System.out.println("配置文件读取异常");
                // The finally block still runs after this return, and the instance is cached with
                // whatever was loaded before the error.
                return;
            }finally {
              System.out.println("加载properties文件内容完成...........");
              System.out.println("properties文件内容：" + properties);
            }
        }
    }

    /**
     * 根据key获取值
     * @param        key
     * @param defaultValue 	没有时设置默认值
     */
    public String getProperty(String key, String defaultValue) {
        if (properties == null) return defaultValue;
        return properties.getProperty(key, defaultValue);
    }

    /**
     * 不提供默认值
     * @param key 	不能为 null
     * @return String
     * @throws	RuntimeException
     */
    public String getProperty(String key) throws RuntimeException {
        // Blank means null, empty or whitespace only.
        String tmp = properties.getProperty(key);
        if (StringUtils.isBlank(tmp)) throw new RuntimeException("属性为空！"+key);
        return tmp;
    }

    public int getInt(String key, int defaultValue) {
        String prop = getProperty(key, "");
        // Only the characters 0-9 pass, so "-5" or " 42" return the default, while "9999999999"
        // passes but makes parseInt throw NumberFormatException.
        if (!"".equals(prop) && NumberUtils.isDigits(prop)) {
            return Integer.parseInt(prop);
        }
        return defaultValue;
    }

    /**
     * 是否存在当前的key
     * @param key
     */
    public boolean containsKey(String key) {
        // A key that is present with an empty value still counts as contained.
        if (properties != null && properties.containsKey(key)) {
            return true;
        }
        return false;
    }
}
