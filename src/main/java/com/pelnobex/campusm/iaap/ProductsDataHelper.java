package com.pelnobex.campusm.iaap;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.MyProfileManager;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The product screens' configs stored for the current profile. downloadProducts fetches them from
 * the productConfigs service (call it off the UI thread after startup) and remembers which
 * instance is the MYPROFILE screen.
 */
public class ProductsDataHelper {
    private final cmApp app;

    public ProductsDataHelper(cmApp app) {
        this.app = app;
    }

    public ProductsDataModel getProductDetailsById(int instanceId) {
        return app.dh.getProduct(app.profileId, instanceId, null);
    }

    public ProductsDataModel getProductDetailsByName(String productName) {
        return app.dh.getProduct(app.profileId, 0, productName);
    }

    /** Replaces the stored configs with the server's; false when the call failed. */
    public boolean downloadProducts() {
        Document request = ServiceConnect.newRequest("productConfigs");
        NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "profileId", app.profileId);
        NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "personId", app.personId);
        ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("baseURL") + "/productConfigs");
        connect.dom4jpayload = request;
        HashMap<String, Object> response = connect.callService();
        if (response.get("faultstring") != null) return false;
        Object products = response.get("product");
        // several products: the answer's root holds only "product" children, parsed as a list
        if (products == null) products = response.get("productConfigsResponse");
        ArrayList<Object> list = new ArrayList<>();
        if (products instanceof ArrayList) list.addAll((ArrayList<?>) products);
        else if (products instanceof HashMap) list.add(products);
        app.dh.deleteProducts(app.profileId);
        for (Object o : list) {
            HashMap<?, ?> p = (HashMap<?, ?>) o;
            int id = Integer.parseInt((String) p.get("instanceId"));
            String name = (String) p.get("productName");
            app.dh.saveProduct(app.profileId, id, name, (String) p.get("config"));
            if (MyProfileManager.MyProfileProductName.equalsIgnoreCase(name)) {
                MyProfileManager.INSTANCE.saveMyProfileInstanceId(app, id);
            }
        }
        return true;
    }
}
