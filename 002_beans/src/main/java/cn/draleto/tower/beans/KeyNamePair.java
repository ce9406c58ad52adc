/*
 * Generic mutable pair holding a key and a name; of() builds one from the two given values.
 */
package cn.draleto.tower.beans;

public class KeyNamePair<K, V>{
	public K key;
	public V name;
	
	public static <K, V> KeyNamePair<K, V> of(K key, V value){
		KeyNamePair<K, V> kn = new KeyNamePair<K, V>();
		kn.key = key;
		kn.name = value;
		return kn;
	}
}
