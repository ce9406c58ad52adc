/*
 * Declares a public class with no fields, methods or behavior.
 */
package cn.draleto.tower.provider.middleware;

public class RabbitMqProvider {
}
