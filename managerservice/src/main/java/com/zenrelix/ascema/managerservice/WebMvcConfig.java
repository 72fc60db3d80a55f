/*
 * Configures Spring MVC to forward the site root to index.html and to serve the static front-end
 * files from classpath:/static/ with long public cache lifetimes. The bean is an anonymous
 * subclass of this class that overrides the two callbacks. The outer class overrides neither of
 * them, so the view and resource rules all come from the bean.
 */
package com.zenrelix.ascema.managerservice;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.VersionResourceResolver;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Bean
    public WebMvcConfig forwardToIndex() {
        return new WebMvcConfig() {
            @Override
            public void addViewControllers(ViewControllerRegistry registry) {
                // The forward keeps the browser on / while the server returns index.html.
                registry.addViewController("/").setViewName("forward:/index.html");
            }
            
            @Override
            public void addResourceHandlers(ResourceHandlerRegistry registry) {
                // resourceChain(false) keeps the chain from caching resolved lookups, so each
                // request runs the version resolver again.
                registry.addResourceHandler("/*.js").addResourceLocations("classpath:/static/")
                        .setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS).cachePublic())
                        .resourceChain(false)
                        //versions the resource by a hash of its content, so a changed file gets a new
                        //name and is not served from the browser cache
                        .addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"));
                        
                registry.addResourceHandler("/*.css").addResourceLocations("classpath:/static/")
                        .setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS).cachePublic())
                        .resourceChain(false)
                        .addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"));
                registry.addResourceHandler("/*.png", "/*.eot", "/*.svg").addResourceLocations("classpath:/static/")
                        .setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS).cachePublic())
                        .resourceChain(false)
                        .addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"));
                // Font files are cached for 90 days rather than the 10 days used for the other
                // types.
                registry.addResourceHandler("/*.woff2", "/*.woff", "/*.tff").addResourceLocations("classpath:/static/")
                        .setCacheControl(CacheControl.maxAge(90, TimeUnit.DAYS).cachePublic())
                        .resourceChain(false)
                        .addResolver(new VersionResourceResolver().addContentVersionStrategy("/**"));

                // Files under /assets/ get the 10-day cache but no version resolver, so a changed
                // asset keeps its URL and a browser can keep serving the cached copy until it
                // expires.
                registry.addResourceHandler("/assets/**").addResourceLocations("classpath:/static/assets/")
                        .setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS).cachePublic());
            }            
        };
    }    
    
}
