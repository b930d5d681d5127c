/*
 * Empty Spring configuration class whose only effect, once registered in a context, is enabling
 * @Scheduled method processing.
 */
package com.meldevo.pcns;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class SpringBeans
{
   
}
