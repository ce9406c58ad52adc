package cn.draleto.tower.beans;

/**
 * Marker interface for form input objects.
 */
public interface FormInput{
	
}
