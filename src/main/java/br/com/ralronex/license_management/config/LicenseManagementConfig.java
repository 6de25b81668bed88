/*
 * Spring configuration for the licence check. It registers the request filter, the HTTP client
 * used to query the licence server and a Caffeine cache manager for the licence lookups.
 * LicenseService is imported directly. Caching is switched on here, so that the @Cacheable
 * annotation on LicenseService.getLicense takes effect.
 */
package br.com.ralronex.license_management.config;

import br.com.ralronex.license_management.context.LicenseContext;
import br.com.ralronex.license_management.filter.LicenseValidationFilter;
import br.com.ralronex.license_management.service.LicenseService;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@Import(LicenseService.class)
@EnableCaching
public class LicenseManagementConfig {

    public static final String CACHE_LICENSES = "licenses";

    /**
     * The filter bean is created when ralronex.licenca.filter.enabled is absent or equals "true".
     * Any other value leaves the filter out, so no request is checked.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.licenca.filter.enabled", havingValue = "true", matchIfMissing = true)
    public LicenseValidationFilter licenseValidationFilter(LicenseContext licenseContext, LicenseService licenseService) {
        return new LicenseValidationFilter(licenseContext, licenseService);
    }

    /**
     * ralronex.licenca.timeout defaults to 0. The same millisecond value is used as both the
     * connect timeout and the read timeout.
     */
    @Bean
    @Qualifier("licenseRestTemplate")
    public RestTemplate restTemplate(@Value("${ralronex.licenca.timeout:0}") int timeOut) {

        final HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectTimeout(timeOut);
        httpRequestFactory.setReadTimeout(timeOut);

        return new RestTemplate(httpRequestFactory);
    }

    @Bean
    public CaffeineCacheManager cacheManagerCaffeine(@Value("${ralronex.licenca.ttlminutes:240}") int ttlMinutes) {

        // Entries expire ttlMinutes after they are written, however often they are read. With the
        // default of 240 minutes, a cached licence keeps being accepted for up to four hours.
        final Caffeine<Object, Object> caffeine = Caffeine.newBuilder().expireAfterWrite(ttlMinutes, TimeUnit.MINUTES);

        // The cache is named up front, and the expiry builder set next applies to it.
        final CaffeineCacheManager caffeineCacheManager = new CaffeineCacheManager(CACHE_LICENSES);
        caffeineCacheManager.setCaffeine(caffeine);

        return caffeineCacheManager;
    }
}
