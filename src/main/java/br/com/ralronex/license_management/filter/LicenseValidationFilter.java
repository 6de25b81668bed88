/*
 * Servlet filter that either passes each request down the chain or stops it with HTTP 451. It
 * fetches the context values anew for every request. It checks, in this order, the exclude-all
 * flag, then the URL exclusion list, then a licence lookup through LicenseService, whose cache
 * usually spares a remote call.
 */
package br.com.ralronex.license_management.filter;

import br.com.ralronex.license_management.context.LicenseContext;
import br.com.ralronex.license_management.context.LicenseContextValues;
import br.com.ralronex.license_management.dto.LicenseDTO;
import br.com.ralronex.license_management.service.LicenseService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.GenericFilterBean;

public class LicenseValidationFilter extends GenericFilterBean {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidationFilter.class);
    private final LicenseContext licenseContext;
    private final LicenseService licenseService;

    public LicenseValidationFilter(LicenseContext licenseContext, LicenseService licenseService) {
        this.licenseContext = licenseContext;
        this.licenseService = licenseService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        final LicenseContextValues licenseContextValues = licenseContext.getLicenseContextValues();

        // The exclude-all flag is tested first, so with it set the context does not need to be
        // complete and no lookup happens.
        if(licenseContextValues.isExcludeAll()){
            LOG.debug("Exclude All ativo: ignorando validação de licença!");
            filterChain.doFilter(request, response);
            return;
        }

        final String urlRequest = ((HttpServletRequest) request).getRequestURL().toString();
        if(requestExclude(urlRequest, licenseContextValues)){
            LOG.debug("Ingora URL da lista de exclusão {}", urlRequest);
            filterChain.doFilter(request, response);
            return;
        }

        // If the context is incomplete, this throws IllegalArgumentException, which propagates out
        // of doFilter instead of producing a 451.
        if (isLicenseValid(licenseContextValues)) {
            LOG.debug("Licenças obtidas");
            filterChain.doFilter(request, response);
            return;
        }

        //caso a requisição continue cai aqui
        LOG.warn("Não foi possível verificar a licença!");
        // The chain is not invoked here, so the request never reaches the servlet. Only the status
        // is set, with no body.
        final HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.setStatus(HttpStatus.UNAVAILABLE_FOR_LEGAL_REASONS.value());
    }

    /**
     * Returns true exactly when the service yields a non-null licence. A cached result counts the
     * same as a fresh one.
     */
    protected boolean isLicenseValid(LicenseContextValues licenseContextValues) {

        licenseContextValues.throwExceptionInvalid();

        final LicenseDTO licenseDTO = licenseService.getLicense(licenseContextValues);

        return licenseDTO != null;
    }

    private Boolean requestExclude(String urlRequest, LicenseContextValues licenseContextValues){
        // An empty exclusion list always gives false.
        return licenseContextValues.getUrlExclusions().stream().anyMatch(urlRequest::contains);
    }
}
