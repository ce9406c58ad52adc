/*
 * Declares no members, so any class can implement it as a plain marker type.
 */
package cn.draleto.tower.provider.common;

public interface JpushRemoteTagParam {

}
