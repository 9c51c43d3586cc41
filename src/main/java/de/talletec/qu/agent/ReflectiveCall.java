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
}
