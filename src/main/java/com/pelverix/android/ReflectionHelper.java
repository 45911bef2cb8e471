/*
 * Lets a caller name a method as a string and build its call step by step. The constructor fixes
 * the target and the name, inClass and withArgument add the class to search and the signature, and
 * invoke looks up and calls the method in one go. Nothing is looked up before invoke, so a missing
 * method shows up only there.
 */
package com.pelverix.android;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Calls methods of classes that may be absent at compile time.
 */
final class ReflectionHelper {

	private ReflectionHelper() { }

	/**
	 * Calls a public method by name:
	 * <code>new MethodInvoker(target, "name").inClass(c).withArgument(type, value).invoke()</code>.
	 * A null target calls a static method of the class given by {@link #inClass(Class)}.
	 */
	static final class MethodInvoker {

		private final Object target;

		private final String methodName;

		/** The class that declares the method; the target's class unless set. */
		private Class<?> declaringClass;

		private final ArrayList<Class<?>> argumentTypes = new ArrayList<Class<?>>();

		private final ArrayList<Object> arguments = new ArrayList<Object>();

		/**
		 * @param target The object to call the method on, or null for a static method.
		 * @param methodName The method's name.
		 */
		MethodInvoker(Object target, String methodName) {
			this.target = target;
			this.methodName = methodName;
			// A null target gives no class to take, so inClass must be called before invoke.
			this.declaringClass = (target != null) ? target.getClass() : null;
		}

		/**
		 * @param declaringClass The class to look the method up in.
		 * @return This invoker.
		 */
		MethodInvoker inClass(Class<?> declaringClass) {
			this.declaringClass = declaringClass;
			return this;
		}

		/**
		 * Adds the next argument of the call.
		 * @param type The parameter type in the method's signature.
		 * @param value The argument.
		 * @return This invoker.
		 */
		MethodInvoker withArgument(Class<?> type, Object value) {
			argumentTypes.add(type);
			arguments.add(value);
			return this;
		}

		/**
		 * Calls the method.
		 * @return What the method returned (null for void).
		 * @throws Exception When the method is missing, not accessible, or throws.
		 */
		Object invoke() throws Exception {
			// getMethod matches the recorded types exactly and sees only public methods, inherited
			// ones included; a method taking int needs int.class, not Integer.class.
			final Method method = declaringClass.getMethod(methodName, argumentTypes.toArray(new Class<?>[0]));
			// An exception thrown by the called method arrives wrapped in
			// InvocationTargetException.
			return method.invoke(target, arguments.toArray());
		}
	}
}
