/*
 * Supplies the licence parameters that the filter reads on each request.
 */
package br.com.ralronex.license_management.context;

public interface LicenseContext {

    LicenseContextValues getLicenseContextValues();
}
