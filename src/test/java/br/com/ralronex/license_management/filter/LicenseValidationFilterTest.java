/*
 * Integration tests for the license filter, run through MockMvc against the example application.
 * Each test binds a fresh MockRestServiceServer to the shared RestTemplate, scripts any license
 * server replies, sends requests with entity and module headers, checks the status and verifies
 * the scripted calls. Nested classes add properties to cover exclude-all and a disabled filter.
 */
package br.com.ralronex.license_management.filter;

import br.com.ralronex.license_management.example.ExampleApplication;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(classes = ExampleApplication.class, properties = "ralronex.licenca.url=http://localhost:8089")
@AutoConfigureMockMvc
class LicenseValidationFilterTest {

    /**
     * The module and entity form the path, with the space encoded as %20. The first test sends
     * module 7 and an entity with a trailing space yet expects this URL, so it relies on the
     * module arriving as 007 and the entity trimmed.
     */
    private static final String URL_LICENCA = "http://localhost:8089/rest/licenses/007/Prefeitura%20X";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private RestTemplate restTemplate;

    @Test
    void recusaDoServidorResponde451ENaoFicaEmCache() throws Exception {
        final MockRestServiceServer servidor = MockRestServiceServer.bindTo(restTemplate).build();
        // Two expected calls for two requests: if a refusal were cached, the second request would
        // not reach the server and verify would fail.
        servidor.expect(ExpectedCount.twice(), requestTo(URL_LICENCA)).andRespond(withStatus(HttpStatus.NOT_FOUND));

        for (int i = 0; i < 2; i++) {
            mockMvc.perform(get("/ola").header("entidade", "Prefeitura X ").header("modulo", "7"))
                    .andExpect(status().is(451));
        }
        servidor.verify();
    }

    @Test
    void licencaVencidaOuSemValidadeResponde451() throws Exception {
        final MockRestServiceServer servidor = MockRestServiceServer.bindTo(restTemplate).build();
        // Consumed in order. An expiry of 2000-01-01 lies before today, and an empty body leaves
        // dataValidade null, so isValid rejects both.
        servidor.expect(requestTo(URL_LICENCA)).andRespond(withSuccess("{\"dataValidade\":\"2000-01-01\"}", MediaType.APPLICATION_JSON));
        servidor.expect(requestTo(URL_LICENCA)).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
        for (int i = 0; i < 2; i++) {
            mockMvc.perform(get("/ola").header("entidade", "Prefeitura X").header("modulo", "007"))
                    .andExpect(status().is(451));
        }
        servidor.verify();
    }

    @Test
    void urlExcluidaPassaSemConsultarServidor() throws Exception {
        final MockRestServiceServer servidor = MockRestServiceServer.bindTo(restTemplate).build();
        // Nothing is scripted, so verify passes only if the filter made no call for the excluded
        // path.
        mockMvc.perform(get("/publico")).andExpect(status().isOk());
        servidor.verify();
    }

    @Test
    void semEntidadeLancaExcecao() {
        // Without the entidade header the entity is null. The exception propagates out of perform
        // rather than becoming a status, hence assertThrows.
        final Exception e = assertThrows(IllegalArgumentException.class,
                () -> mockMvc.perform(get("/ola").header("modulo", "7")));
        assertEquals("Dados incompletos para validação da licença.", e.getMessage());
    }

    @Nested
    @TestPropertySource(properties = "exemplo.exclude-all=true")
    class ExcludeAll {

        @Test
        void qualquerUrlPassaSemConsultarServidor(@Autowired MockMvc mockMvc, @Autowired RestTemplate restTemplate) throws Exception {
            final MockRestServiceServer servidor = MockRestServiceServer.bindTo(restTemplate).build();
            mockMvc.perform(get("/ola")).andExpect(status().isOk());
            servidor.verify();
        }
    }

    @Nested
    @TestPropertySource(properties = "ralronex.licenca.filter.enabled=false")
    class FiltroDesligado {

        @Test
        void semBeanDoFiltro(@Autowired ApplicationContext context) {
            // With the filter property off, no LicenseValidationFilter bean must exist.
            assertTrue(context.getBeansOfType(LicenseValidationFilter.class).isEmpty());
        }
    }
}
