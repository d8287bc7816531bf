package report;

/**
 * A report event slot of ReportRequest; ReportHelper.reportEvent files it by its type.
 */
public class ImpressionEvent {
}
