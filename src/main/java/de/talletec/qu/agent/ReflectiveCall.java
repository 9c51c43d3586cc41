package de.talletec.qu.agent;

public final class ReflectiveCall {
	private String methodName;
	private Class[] paramTypes;
	private Object[] args;
	
	public ReflectiveCall(String methodName, Class[] paramTypes, Object[] args) {
		this.methodName = methodName;
		this.paramTypes = paramTypes;
		this.args = args;
	}

	void invoke(Object target) {
		try {
			target.getClass().getMethod(methodName, paramTypes).invoke(target, args);
		} catch (Exception e) {
			// no such element (null) or method: the element keeps its design
		}
	}
}
