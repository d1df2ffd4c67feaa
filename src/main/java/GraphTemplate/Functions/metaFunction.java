/*
 * Parses a call spec such as name(a,b) into a method name and argument names, lets callers fill
 * the argument values by name, then runs the call. When the name starts with "remote:", process
 * hands the values to an entry in the RemoteCallManager registry. Otherwise it uses reflection to
 * invoke a public method with one String parameter per argument on a new instance of the class
 * named by className. Values stay null until bind or setConstants fills them, so one of these must
 * run before process.
 */
package GraphTemplate.Functions;

import GraphTemplate.Remote.RemoteCallManager;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class metaFunction implements Serializable{
	private String methodName="";
	private String variables[];
	private String values[];
	private static final String className="GraphTemplate.Functions.Common";
	
	/**
	 * For "f(a,b)" the name is "f" and the variables are ["a","b"]. The last character is dropped
	 * as the closing parenthesis, and "f()" yields one empty variable.
	 */
	public metaFunction(String spec){
		int i=spec.indexOf("(");
		methodName=spec.substring(0, i);
		String args=spec.substring(i+1, spec.length()-1);
		variables=args.split(",");
		values=new String[variables.length];
		
	}
	
	public boolean hasVariable(String Variable){
		for(String s:variables){
			if(s.equalsIgnoreCase(Variable))
				return true;
		}
		return false;
	}
	
	public void bind(String Variable,String value){
		for(int i=0;i<variables.length;i++){
			if(Variable.equalsIgnoreCase(variables[i])){
				values[i]=value;
				break;
			}
		}
	}
	
	public String process(){
		if(methodName.startsWith("remote:")){
			String call=methodName.substring("remote:".length());
			System.out.println("remote call"+call+" "+Arrays.toString(values));
			String result=RemoteCallManager.getRemoteCallRegistry().get(call).process(values);
			return result;
		}
		try {
			Class<?> cls = Class.forName(className);

			 Object obj = cls.newInstance();
			 Class<?>	[] args=new Class[values.length];
			 for(int i=0;i<values.length;i++)
				 args[i] = String.class;
			 Method method = cls.getMethod(methodName.trim().replaceAll("\t",""), args);
			 if(method==null)return null;
			 String d=(String) method.invoke(obj, (Object[])(values));
			 return d;
			
		}catch(Exception e){
			System.err.println("Exception on method: "+methodName);
			System.err.println("Variables: "+Arrays.toString(variables));
			System.err.println("Data: "+Arrays.toString(values));
			e.printStackTrace();
			
		}
		
		return null;
	}
	
	public String toString(){
		return methodName+":"+ArrayUtils.toString(variables)+"="+ArrayUtils.toString(values);
	}
	
	/**
	 * A quoted argument such as "x" becomes the constant value x.
	 */
	public void setConstants(){
		for(int i=0;i<variables.length;i++){
			if(variables[i].trim().startsWith("\"") && variables[i].trim().endsWith("\"")){
				values[i]=variables[i].trim().substring(1,variables[i].trim().length()-1);
			}
		}
	}
	
}
