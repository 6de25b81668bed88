/*
 * Fetches a licence from the remote licence server and returns it only when it is valid for the
 * context's date. It builds the URL from the padded module code and the trimmed entity name.
 * Spring caches non-null results in the "licenses" cache. HTTP error responses are logged and
 * treated as no licence.
 */
package br.com.ralronex.license_management.service;

import br.com.ralronex.license_management.config.LicenseManagementConfig;
import br.com.ralronex.license_management.context.LicenseContextValues;
import br.com.ralronex.license_management.dto.LicenseDTO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
public class LicenseService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseService.class);

    private final String urlBlueMix;
    @Qualifier("licenseRestTemplate")
    private final RestTemplate restTemplate;

    public LicenseService(@Value("${ralronex.licenca.url:http://license.vendor.example}") String urlBlueMix, RestTemplate restTemplate) {
        this.urlBlueMix = urlBlueMix;
        this.restTemplate = restTemplate;
    }

    /**
     * The cache key is the whole argument, with equality generated by Lombok over every field, so
     * contexts that differ only in exclusions or the flag are cached separately. Null results are
     * not stored, which means a missing licence is queried again on the next request.
     */
    @Cacheable(cacheManager = "cacheManagerCaffeine", value = LicenseManagementConfig.CACHE_LICENSES, unless = "#result == null")
    public LicenseDTO getLicense(LicenseContextValues licenseContextValues) {

        // Pads the code to three digits: "7" becomes "007" and "12" becomes "012". Codes of three
        // or more characters pass through unchanged.
        final String normalizedModule = StringUtils.leftPad(licenseContextValues.getCodigoModulo(), 3, '0');

        // For example, module "7" and entity " Loja1 " give "<base>/rest/licenses/007/Loja1".
        String url = String.format("%s/rest/licenses/%s/%s",
                urlBlueMix,
                normalizedModule,
                licenseContextValues.getNomeEntidade().trim());

        try {
            LOG.info("Buscando licença na url: {} com validade até {}", url, licenseContextValues.getData());
            final LicenseDTO license = this.restTemplate.getForObject(url, LicenseDTO.class);
            // The context date is passed to the DTO's own check. Failing that check returns null,
            // which is therefore not cached.
            if (license.isValid(licenseContextValues.getData())) {
                return license;
            }
            LOG.debug("Licença expirada: {}", license);
            return null;
        } catch (HttpStatusCodeException e) {
            // Only HTTP status errors are caught here. Their message and any response body are
            // logged, and the method returns null. Other exceptions from the call reach the
            // caller.
            final String body = StringUtils.defaultIfEmpty(e.getResponseBodyAsString(), "");
            LOG.warn("Não foi possível obter as licenças: {}\n{}", e.getMessage(), body);
        }

        return null;

    }
}
