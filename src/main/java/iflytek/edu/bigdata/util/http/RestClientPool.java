/*
 * Holds one shared RestTemplate backed by a pooled Apache HttpClient. The first getClient call
 * builds it from CustomConfig, and later calls return that same instance.
 */
package iflytek.edu.bigdata.util.http;

import iflytek.edu.bigdata.util.prop.CustomConfig;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 连接池化的RestTemplate，大小与超时取自CustomConfig，首次使用时创建
 */
public final class RestClientPool {

    private static RestTemplate restTemplate;

    private RestClientPool() {
    }

    /**
     * Synchronized so that concurrent first callers build only one client. CustomConfig.init must
     * have run before the first call, because pool sizes and timeouts are read only at that point.
     */
    public static synchronized RestTemplate getClient() {
        if (restTemplate == null) {
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
            connectionManager.setMaxTotal(CustomConfig.max_total);
            connectionManager.setDefaultMaxPerRoute(CustomConfig.default_max_perRoute);
            // 复用空闲超过1秒的连接前先检查，避免使用服务端已关闭的连接
            connectionManager.setValidateAfterInactivity(1000);
            // Both timeouts are in milliseconds: the connect timeout bounds opening a connection,
            // and the socket timeout bounds each wait for data.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CustomConfig.connect_timeout)
                    .setSocketTimeout(CustomConfig.socket_timeout)
                    .build();
            restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(HttpClients.custom()
                    .setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(requestConfig)
                    .build()));
        }
        return restTemplate;
    }
}
