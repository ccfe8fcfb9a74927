/*
 * Strips each 'y' from a char array, or drops its first two and last characters and strips each
 * 'b'.
 */
package io.dcloud.encryption;

public class TextFilter {

    public static String removeYs(char[] data){
        String temp = new String(data);
        temp =  temp.replaceAll("y", "");
        return temp;
    }

    public static  String removeBs(char[] data, int keyLength) {
        String  str = new String(data, 2, data.length - 3);
        str = str.replaceAll("b", "");
        return str;
    }
}
