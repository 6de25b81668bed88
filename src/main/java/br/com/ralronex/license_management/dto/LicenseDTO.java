/*
 * Holds a license's expiry date; isValid accepts dates up to and including it and rejects a
 * missing expiry.
 */
package br.com.ralronex.license_management.dto;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicenseDTO {

    private LocalDate dataValidade;

    public boolean isValid(LocalDate data) {
        return this.getDataValidade() != null && !this.getDataValidade().isBefore(data);
    }
}
