package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.stub.Store;

/**
 * Stand-in of the HR base layer's micro-service calls. Another application's service is resolved
 * among the classes on the class path: serviceName is a class name, either fully qualified or in
 * package kd.&lt;cloudId&gt;.&lt;appId&gt;.mservice; its method of that name and parameter count is called
 * (static, or on a new instance). No such service or method throws KDException. HAOS's
 * batchQueryStructProConfig is answered from the haos_structproject rows in the store: the struct
 * projects configured for each entity prop key.
 */
public class HRMServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        if (!"IHAOSStructProjectService.batchQueryStructProConfig".equals(serviceName + "." + methodName)) {
            throw new KDBizException("未知的服务：" + appId + "/" + serviceName + "." + methodName);
        }
        List<Map<String, Object>> configs = new ArrayList<>();
        List<DynamicObject> projects = Store.load("haos_structproject", null, "number");
        ((Map<String, Map<String, List<String>>>) params[0]).forEach((entity, config) -> {
            for (String propKey : config.get("propkey")) {
                List<Map<String, Object>> used = new ArrayList<>();
                for (DynamicObject project : projects) {
                    if (project.getDynamicObjectCollection("propentry").stream().anyMatch(p ->
                            entity.equals(p.getString("entitytype")) && propKey.equals(p.getString("propkey")))) {
                        used.add(Map.of("number", project.getString("number"), "name", project.getString("name")));
                    }
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("entitytype", entity);
                row.put("propkey", propKey);
                row.put("structproject", used);
                configs.add(row);
            }
        });
        return configs;
    }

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
