package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

/**
 * Stand-in of the HR base layer's micro-service calls. HAOS's batchQueryStructProConfig is answered
 * from the haos_structproject rows in the store: the struct projects configured for each entity
 * prop key.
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
}
