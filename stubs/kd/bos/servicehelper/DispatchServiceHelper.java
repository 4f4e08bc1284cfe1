// Stand-in for the Kingdee Cosmic platform (kd.bos): calls of other applications' services, to the stand-in class kd.<cloud>.<app>.mservice.<service> in this JVM.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("kd." + cloudId + "." + appId + ".mservice." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " in " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + serviceName + "." + methodName, e);
        }
    }
}
