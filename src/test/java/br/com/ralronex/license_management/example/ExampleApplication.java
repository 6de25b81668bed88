/*
 * Spring Boot web app that imports the license-management configuration and serves one greeting on
 * two paths. Its LicenseContext bean builds, on each call, the values the license check reads:
 * entity and module from request headers, today's date, an exclude-all switch from a property, and
 * one URL exclusion.
 */
package br.com.ralronex.license_management.example;

import br.com.ralronex.license_management.config.LicenseManagementConfig;
import br.com.ralronex.license_management.context.LicenseContext;
import br.com.ralronex.license_management.context.LicenseContextValues;

import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Example caller: hands the library a LicenseContext built from the current request. */
@SpringBootApplication
@Import(LicenseManagementConfig.class)
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public LicenseContext licenseContext(HttpServletRequest request, @Value("${exemplo.exclude-all:false}") boolean excludeAll) {
        // Headers are read when the lambda runs, so each check sees the request being served. A
        // missing header yields null.
        return () -> {
            final LicenseContextValues licenseContextValues = LicenseContextValues.builder()
                    .nomeEntidade(request.getHeader("entidade"))
                    .codigoModulo(request.getHeader("modulo"))
                    .data(LocalDate.now())
                    .isExcludeAll(excludeAll)
                    .build();
            // Only /publico is excluded, so the tests expect it to pass with no license server
            // call.
            licenseContextValues.getUrlExclusions().add("/publico");
            return licenseContextValues;
        };
    }

    /**
     * Both paths share this handler, so any difference between them comes from the exclusion list.
     */
    @GetMapping({"/ola", "/publico"})
    public String ola() {
        return "Olá!\n";
    }
}
