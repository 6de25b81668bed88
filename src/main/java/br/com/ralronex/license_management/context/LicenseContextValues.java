/*
 * Carries the inputs for one licence check and can check itself for completeness.
 */
package br.com.ralronex.license_management.context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class LicenseContextValues {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseContextValues.class);
    private String nomeEntidade;
    private String codigoModulo;
    private LocalDate data;
    /**
     * This field is final and initialised to an empty list, so Lombok generates no setter for it.
     * Entries are added through the list returned by the getter.
     */
    private final List<String> urlExclusions = new ArrayList<>();
    private boolean isExcludeAll;

    /**
     * Returns true only when the entity name and module code are non-empty and a reference date is
     * set.
     */
    public Boolean isValid() {
        return StringUtils.isNotEmpty(this.getNomeEntidade()) && StringUtils.isNotEmpty(this.getCodigoModulo()) && this.getData() != null;
    }

    /**
     * Throws IllegalArgumentException when isValid is false, after logging the whole object at
     * debug level.
     */
    public void throwExceptionInvalid(){

        if(!isValid()){
            LOG.debug("Configuração incompleta para validação da licença: {}", this);
            throw new IllegalArgumentException("Dados incompletos para validação da licença.");
        }
    }
}
