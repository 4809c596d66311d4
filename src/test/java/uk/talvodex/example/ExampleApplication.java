package uk.talvodex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import uk.talvodex.EnableActivation;

/**
 * The library's caller: a Spring Boot application that turns activation on. In its own package,
 * so that component scanning does not register EnableActivation.Config a second time.
 */
@SpringBootApplication
@EnableActivation
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
