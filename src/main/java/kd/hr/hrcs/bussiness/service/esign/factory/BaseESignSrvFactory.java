package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * Makes the service classes a provider registered for one of its app accounts: the registrations map
 * an interface's class name to the name of the class implementing it.
 */
public class BaseESignSrvFactory {
    private final ESignAppInfo appInfo;
    private final Map<String, String> instanceMap;

    public BaseESignSrvFactory(ESignAppInfo appInfo, Map<String, String> instanceMap) {
        this.appInfo = appInfo;
        this.instanceMap = instanceMap;
    }

    /** The registered corporate seal service, or null when none is registered. */
    public CorporateSealQuery getCorporateSealQuery() {
        return create(CorporateSealQuery.class);
    }

    private <T> T create(Class<T> api) {
        String impl = instanceMap.get(api.getName());
        if (impl == null || impl.trim().isEmpty()) {
            return null;
        }
        try {
            return api.cast(Class.forName(impl.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(ResManager.loadKDString("服务商%1$s的服务类“%2$s”无法创建。", "BaseESignSrvFactory_0",
                    "hrmp-hrcs-formplugin", appInfo.getSpId(), impl));
        }
    }
}
