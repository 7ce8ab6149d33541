package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the HR base layer's micro-service calls. Another application's service is resolved
 * among the classes on the class path: serviceName is a class name, either fully qualified or in
 * package kd.&lt;cloudId&gt;.&lt;appId&gt;.mservice; its method of that name and parameter count is called
 * (static, or on a new instance). No such service or method throws KDException.
 */
public class HRMServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Class<?> service = find(serviceName);
        if (service == null) {
            service = find("kd." + cloudId + "." + appId + ".mservice." + serviceName);
        }
        if (service == null) {
            throw new KDException(new ErrorCode("serviceNotFound", "服务不存在：" + serviceName));
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    Object target = Modifier.isStatic(method.getModifiers()) ? null : service.getDeclaredConstructor().newInstance();
                    return method.invoke(target, params);
                } catch (InvocationTargetException e) {
                    throw new KDException(e.getCause(), new ErrorCode("serviceFailed", String.valueOf(e.getCause().getMessage())));
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new KDException(e, new ErrorCode("serviceFailed", String.valueOf(e.getMessage())));
                }
            }
        }
        throw new KDException(new ErrorCode("methodNotFound", "方法不存在：" + serviceName + "." + methodName));
    }

    private static Class<?> find(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }
}
