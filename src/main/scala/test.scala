/*
 * Streams JSON records from the Kafka topic testtest and appends each micro-batch as parquet under
 * a directory named by its runningId. The broker comes from the first argument, else a default;
 * values are parsed against the fixed schema, flattened, and written by foreachBatch without the
 * runningId column.
 */
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, from_json}
import org.apache.spark.sql.types.{FloatType, IntegerType, StringType, StructField, StructType}
import java.nio.file.Paths

object test {
  def main(args: Array[String]): Unit = {

    val spark = SparkSession.builder.appName("KafkaStreamReader").getOrCreate()
    import spark.implicits._

    val schema = StructType(Seq(
      StructField("runningId", StringType),
      StructField("latitude", FloatType),
      StructField("longitude", FloatType),
      StructField("speed", FloatType),
      StructField("distance", FloatType),
      StructField("timestamp", StringType),
      StructField("walkCount", IntegerType),
      StructField("kcal", IntegerType)
    ))

    // A limit of one offset per trigger makes each micro-batch hold at most one record, so its
    // first row's runningId covers the whole batch.
    val df = spark.readStream
      .format("kafka")
      .option("kafka.bootstrap.servers", args.headOption.getOrElse("kafka.example:9092"))
      .option("startingOffsets", "latest")
      .option("subscribe", "testtest")
      .option("maxOffsetsPerTrigger",1L)
      .load()

    val df2 = df.selectExpr("CAST(value AS STRING)")
      .select(from_json($"value", schema).alias("data"))
    val df3 = df2.select("data.*")

    df3.writeStream.foreachBatch { (df: DataFrame, epoch_id: Long) =>

      // Appends the batch as parquet under a directory named after the first row's runningId
      def write_to_hdfs(): Unit = {
        try {
          // A null runningId becomes the directory name "null" through String.valueOf.
          val runningId = df.select("runningId").collect()(0)(0)
          val run_data = df.select(df.columns.filter(_ != "runningId").map(col): _*)

          val baseDir = Paths.get("/another/test3").normalize()
          val targetDir = baseDir.resolve(String.valueOf(runningId)).normalize()
          // Normalizing before the check skips ids that leave the base. For example, "../x"
          // resolves to /another/x, and an id that resolves to the base itself is also skipped.
          if (targetDir.startsWith(baseDir) && targetDir != baseDir) {
            run_data.write.format("parquet").mode("append").save(targetDir.toString)
          }

        }catch{
          // An empty batch or an id that is no path is skipped; a failed write stops the stream with its error.
          case _:ArrayIndexOutOfBoundsException | _:java.nio.file.InvalidPathException => None
        }

      }
      write_to_hdfs()

    }.start.awaitTermination()

  }
}
