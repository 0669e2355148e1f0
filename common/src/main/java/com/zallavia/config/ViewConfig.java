/*
 * Registers three named views that write the model's object as JSON, XML or gzip-compressed XML;
 * the gzip view only swaps the XML view's output stream, so it compresses the same XML.
 */
package com.zallavia.config;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;
import org.springframework.web.servlet.view.xml.MappingJackson2XmlView;

/**
 * The views the controllers name; Spring Boot's BeanNameViewResolver finds them by bean name.
 * Each writes the model's single object.
 */
@Configuration
public class ViewConfig {

	@Bean(name = "jsonview")
	public View jsonView() {
		MappingJackson2JsonView view = new MappingJackson2JsonView();
		// With this flag a one-entry model is written as its bare value instead of an object keyed
		// by the attribute name.
		view.setExtractValueFromSingleKeyModel(true);
		return view;
	}

	@Bean(name = "xmlview")
	public View xmlView() {
		return new MappingJackson2XmlView();
	}

	@Bean(name = "gzipview")
	public View gzipView() {
		MappingJackson2XmlView view = new MappingJackson2XmlView() {
			@Override
			protected void writeContent(OutputStream stream, Object object) throws IOException {
				GZIPOutputStream gzip = new GZIPOutputStream(stream);
				super.writeContent(gzip, object);
				// finish writes the remaining compressed data and the gzip trailer but leaves the
				// response stream open.
				gzip.finish();
			}
		};
		view.setContentType("application/gzip");
		return view;
	}
}
