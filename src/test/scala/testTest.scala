import io.github.embeddedkafka.EmbeddedKafka
import org.apache.spark.sql.SparkSession
import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test
import java.io.File
import java.util.UUID

class testTest extends EmbeddedKafka {

  // One record per batch: ids outside /another/test3 or on it are skipped, the others land under it.
  @Test(timeout = 300000L)
  def writesEachRunUnderItsId(): Unit = withRunningKafka {
    createCustomTopic("testtest")
    val spark = SparkSession.builder.master("local[2]").getOrCreate()
    val job = new Thread(() => test.main(Array("localhost:6001")))
    job.start()
    while (spark.streams.active.forall(_.lastProgress == null)) Thread.sleep(500)

    val id = UUID.randomUUID.toString
    for (runningId <- Seq("../" + id, "", id, id))
      publishStringMessageToKafka("testtest", s"""{"runningId":"$runningId","speed":1.5}""")
    val dir = "/another/test3/" + id
    while (!new File(dir, "_SUCCESS").exists || spark.read.parquet(dir).count < 2) Thread.sleep(500)

    assertEquals(Seq("latitude", "longitude", "speed", "distance", "timestamp", "walkCount", "kcal"),
      spark.read.parquet(dir).columns.toSeq)
    assertFalse(new File("/another/" + id).exists)

    // A failed write stops the stream instead of being committed as done.
    val blocked = new File("/another/test3/" + UUID.randomUUID)
    blocked.createNewFile()
    publishStringMessageToKafka("testtest", s"""{"runningId":"${blocked.getName}"}""")
    job.join()
  }
}
