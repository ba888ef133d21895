package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums

/**
 * Taximeter setup related DIGITAX-specific API interfaces.
 */
public interface DigitaxTaximeterSetupAPI {
  /**
   * Reads the DIGITAX Taximeter Checksums.
   *
   * @return DIGITAX Taximeter Checksums
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun getTaximeterChecksums(): TaximeterChecksums

  /**
   * Put Digitax Extended setup values to memory
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun putExtendedSetup(extendedSetup: ExtendedSetup)

  /**
   * Get Digitax Extended setup values from memory
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun getExtendedSetup(): ExtendedSetup

  /**
   * Setup tariff data to Taximeter.
   *
   * @param tariffData Tariff file data (.bin)
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun setupTariffData(
    tariffData: ByteArray,
  ): List<DigitaxTariffInfo>

  /**
   * Setup progdates data to Taximeter.
   *
   * @param progdatesData Progdates file data
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun setupProgdatesData(
    progdatesData: ByteArray,
  )

  /**
   * Forces the loading of the tariffs in the current archive.
   * To use, after [setupTariffData]
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun forceReloadTariffs()

  /**
   * Setup receipt header first line data to Taximeter.
   *
   * @param lines Receipt header lines
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun setupReceiptHeaderFirst(lines: List<String>)

  /**
   * Setup receipt header second line data to Taximeter.
   *
   * @param lines Receipt header lines
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun setupReceiptHeaderSecond(lines: List<String>)

  /**
   * Reads the information about the [DigitaxTariffInfo]s received from the taximeter
   *
   * @return list of the [DigitaxTariffInfo]
   */
  @Throws(TaximeterAPIException::class)
  public suspend fun readTariffInfo(): List<DigitaxTariffInfo>
}
