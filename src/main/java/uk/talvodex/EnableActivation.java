/*
 * An annotation that, placed on a type, imports a configuration that checks an activation code
 * against a remote server. At startup the Runner posts the configured code and a persisted client
 * identifier to the server's activate endpoint, and it ends the JVM with status 1 unless the reply
 * is accepted. After that the Validator runs every hour, queries the validate endpoint and, on
 * failure, closes the application context or exits. Both paths share one Service, which reads the
 * code and server URL from Props, and both accept a reply only when its JSON status and type are
 * both 1.
 */
package uk.talvodex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.client.RestTemplate;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableActivation.Config.class) // 自动导入配置类
public @interface EnableActivation {
    // 核心配置类：手动声明Bean
    @Configuration
    @EnableScheduling // 启用定时任务
    class Config {
        @Bean
        public Props props() { return new Props(); }

        @Bean
        public Service service(Props props) { return new Service(props); }

        @Bean
        public Runner runner(Service service, Props props) { return new Runner(service, props); }

        @Bean
        public Validator validator(
                Service service,
                ApplicationContext context) {
            LoggerFactory.getLogger(Config.class).info("Creating activation code validator bean...");
            // The Validator comes from a static holder, so later calls in the same JVM return the
            // first instance, still tied to the first Service and context it was given.
            return ValidatorSingleton.getInstance(service, context);
        }
    }

    // 激活配置
    @ConfigurationProperties(prefix = "activation")
    class Props {
        private String code;
        private String serverUrl;

        public void setCode(String code) { this.code = code; }
        public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
        public String getCode() { return code; }
        public String getServerUrl() { return serverUrl; }
    }

    // 激活服务
    class Service {
        private final static Logger log = LoggerFactory.getLogger(Service.class);
        private final RestTemplate rest = new RestTemplate();
        private final ObjectMapper json = new ObjectMapper();
        private final Props props;
        /**
         * Fixed once at construction, so every activation request from this Service sends the same
         * identifier.
         */
        private final String clientId;

        public Service(Props props) {
            this.props = props;
            this.clientId = getClientId(); // 初始化时获取唯一标识
        }

        // 激活操作
        public boolean activate() {
            // With no code configured, no request is sent and activation counts as failed, which
            // makes the Runner exit.
            if (props.getCode() == null) {
                return false;
            }

            try {
                // The server URL is joined as is; if it is null the URL starts with "null", the
                // request throws, and the catch below returns false.
                String url = props.getServerUrl() + "/activate";
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

                String body = "code=" + props.getCode() + "&clientId=" + clientId;
                HttpEntity<String> entity = new HttpEntity<>(body, headers);
                ResponseEntity<String> response = rest.postForEntity(url, entity, String.class);

                return isValidResponse(response.getBody());
            } catch (Exception e) {
                // Any failure returns false without logging, including network errors and error
                // status codes, which RestTemplate throws on by default.
                return false;
            }
        }

        // 验证操作
        public boolean validate() {
            if (props.getCode() == null) return false;

            try {
                String url = props.getServerUrl() + "/validate?code=" + props.getCode();
                HttpHeaders headers = new HttpHeaders();

                HttpEntity<String> entity = new HttpEntity<>(headers);
                // A GET with empty headers; the code travels only in the query string.
                ResponseEntity<String> response = rest.exchange(url, HttpMethod.GET, entity, String.class);
                return isValidResponse(response.getBody());
            } catch (Exception e) {
                log.error("Error validating activation code: {}", e.getMessage()); // 记录日志
                return false;
            }
        }

        // 统一校验：status 与 type 均为 1 才算通过
        private boolean isValidResponse(String responseBody) {
            try {
                // A null or non-JSON body throws and yields false. For example,
                // {"status":1,"type":1} passes, while {"status":1,"type":2} fails.
                Map<String, Object> result = json.readValue(responseBody, Map.class);
                // The cast needs a JSON integer; a value such as "1" or 1.0 throws
                // ClassCastException, which the catch turns into false.
                Integer status = (Integer) result.get("status");
                Integer type = (Integer) result.get("type");
                return status != null && status == 1 && type != null && type == 1;
            } catch (Exception e) {
                return false;
            }
        }

        // 获取唯一客户端标识
        private String getClientId() {
            try {
                // 尝试从文件加载已有 ID
                Path path = Paths.get("client_id.txt");
                if (Files.exists(path)) {
                    // Surrounding whitespace is trimmed; a file that is empty after trimming falls
                    // through and is overwritten with a new ID.
                    String id = Files.readString(path).trim();
                    if (!id.isEmpty()) return id;
                }
                // 生成新 ID 并保存
                String id = UUID.randomUUID().toString();
                Files.writeString(path, id);
                return id;
            } catch (IOException e) {
                // If the file cannot be read or written, each new Service gets a different random
                // ID, so the server sees a new client on every run.
                return UUID.randomUUID().toString(); // 异常时降级处理
            }
        }
    }

    // 应用启动运行
    class Runner implements ApplicationRunner {
        private final static Logger log = LoggerFactory.getLogger(Runner.class);
        private final Service service;
        private final Props props;

        public Runner(Service service, Props props) {
            this.service = service;
            this.props = props;
        }

        @Override
        public void run(ApplicationArguments args) {
            // Activation failure stops the JVM at once with status 1, and the success message is
            // never logged.
            if (!service.activate()) {
                log.error("Activation failed: {}",
                        props.getCode() == null ? "no activation code configured" : "activation code rejected");
                System.exit(1);
            }
            log.info("Activation successful");
        }
    }


    // 验证器单例
    class ValidatorSingleton {
        private final static Logger log = LoggerFactory.getLogger(ValidatorSingleton.class);
        /**
         * Volatile lets threads that skip the lock see a fully built instance once it has been
         * published.
         */
        private static volatile Validator INSTANCE = null;
        private final static Object LOCK = new Object();

        public static Validator getInstance(
                Service service,
                ApplicationContext context) {
            // The outer check avoids locking once the instance exists; the inner check stops two
            // racing threads from each creating one.
            if (INSTANCE == null) {
                synchronized (LOCK) {
                    if (INSTANCE == null) {
                        log.info("Create a unique activation code validator instance.");
                        INSTANCE = new Validator(service, context);
                    } else {
                        // 不应该执行到这, 打印日志明确重复创建行为
                        log.warn("Duplicate bean creation request detected, returning existing instance.");
                    }
                }
            }
            return INSTANCE;
        }
    }

    // 定时验证器
    class Validator {
        private final static Logger log = LoggerFactory.getLogger(Validator.class);
        private final Service service;
        private final ApplicationContext context;
        /**
         * Static, so every Validator in the JVM shares it, and only one validation can run at a
         * time across all of them.
         */
        private static final AtomicBoolean IS_VALIDATING = new AtomicBoolean(false);
        private final int instanceId; // 实例标识

        Validator(
                Service service,
                ApplicationContext context) {
            this.service = service;
            this.context = context;
            // 基于 identityHashCode 生成实例标识
            this.instanceId = System.identityHashCode(this);
            log.info("The activation code validator instance has been created");
        }

        // 每隔1小时验证一次（3600000 毫秒 = 1 小时）
        @Scheduled(fixedRate = 3600000)
        public void validateActivation() {
            // CAS 防止并发：如果当前已有验证，直接跳过
            if (!IS_VALIDATING.compareAndSet(false, true)) {
                // A run that overlaps one in progress is dropped, not queued.
                log.warn("Validation is in progress, skipping this validation.");
                return;
            }

            try {
                log.info("Verifying activation code status...");
                // False can mean a missing code, a rejected reply, or any exception such as a
                // network outage, so one failed request is enough to trigger shutdown.
                if (!service.validate()) {
                    log.error("The activation code has expired, the program will now exit.");
                    log.error("The possible reasons are: the activation code has been blocked, has expired, or the network connection has failed.");
                    shutdown();
                } else {
                    log.info("Activation code validation passed.");
                }
            } finally {
                // 释放标志，允许后续验证
                IS_VALIDATING.set(false);
            }
        }

        private void shutdown() {
            try {
                // Closing the context stops its beans, including the scheduler, without ending the
                // JVM itself; any other context type falls back to a hard exit.
                if (context instanceof ConfigurableApplicationContext) {
                    log.info("Shutting down the application gracefully...");
                    ((ConfigurableApplicationContext) context).close();
                } else {
                    System.exit(1); // 兜底强制退出
                }
            } catch (Exception e) {
                log.error("An error occurred while closing the application: {}", e.getMessage());
                // If closing throws, the process still ends with status 1.
                System.exit(1); // 确保最终退出
            }
        }
    }
}
