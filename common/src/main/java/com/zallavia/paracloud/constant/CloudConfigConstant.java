package com.zallavia.paracloud.constant;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Settings read as plain fields. They are copied from the settings file when the application
 * starts: {@code propertyValueDBZallaVia} from {@code paracloud.db.host}.
 */
@Component
public class CloudConfigConstant {

	/** The host of the product's database server, handed on with data-aging deletes. */
	public static volatile String propertyValueDBZallaVia;

	public CloudConfigConstant(Environment environment) {
		propertyValueDBZallaVia = environment.getRequiredProperty("paracloud.db.host");
	}
}
