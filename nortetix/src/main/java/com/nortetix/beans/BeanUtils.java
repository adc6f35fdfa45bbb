package com.nortetix.beans;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class BeanUtils {
	private BeanUtils() {
	}

	/** The descriptor of the named property; IntrospectionException when the class has none. */
	public static PropertyDescriptor getPropertyNamed(Class beanClass, String name) throws IntrospectionException {
		for (PropertyDescriptor each : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
			if (each.getName().equals(name)) {
				return each;
			}
		}
		throw new IntrospectionException("No property named " + name + " in " + beanClass.getName());
	}
}
