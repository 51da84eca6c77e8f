/*
 * Binds the elevation message types to gRPC for a single server-streaming call, GetTileData, which
 * takes a TileDataRequest and returns a stream of Elevation messages. METHOD_GET_TILE_DATA is the
 * shared descriptor: its marshallers build empty messages through NanoFactory, client stubs open
 * calls with it, and bindService registers it on the server. Clients get an async, blocking or
 * future stub from the static factories, given a Channel. Servers extend AbstractElevationService,
 * override getTileData and register the result of bindService. Incoming calls reach the
 * implementation through MethodHandlers, which dispatches on an integer method id.
 */
package com.torrorio.hive.api.nano;

import com.google.protobuf.nano.MessageNano;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.util.Iterator;

/**
 * The public API for Hive elevation data.
 *
 */
public class ElevationServiceGrpc {

  /**
   * These ids tell NanoFactory which class to instantiate: the request class for the input
   * marshaller and Elevation for the output one.
   */
  private static final int ARG_IN_METHOD_GET_TILE_DATA = 0;
  private static final int ARG_OUT_METHOD_GET_TILE_DATA = 1;
  /**
   * MethodHandlers switches on this id to choose the service method to invoke.
   */
  private static final int METHODID_GET_TILE_DATA = 0;

  private ElevationServiceGrpc() {}

  /**
   * The descriptor below repeats this literal instead of referring to it, so renaming the service
   * means changing both.
   */
  public static final String SERVICE_NAME = "Hive.ElevationService";

  // Static method descriptors that strictly reflect the proto.
  public static final io.grpc.MethodDescriptor<com.torrorio.hive.api.nano.TileDataRequest,
      com.torrorio.hive.api.nano.Elevation> METHOD_GET_TILE_DATA =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          io.grpc.MethodDescriptor.generateFullMethodName(
              "Hive.ElevationService", "GetTileData"),
          io.grpc.protobuf.nano.NanoUtils.marshaller(
              new NanoFactory<com.torrorio.hive.api.nano.TileDataRequest>(ARG_IN_METHOD_GET_TILE_DATA)),
          io.grpc.protobuf.nano.NanoUtils.marshaller(
              new NanoFactory<com.torrorio.hive.api.nano.Elevation>(ARG_OUT_METHOD_GET_TILE_DATA)));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ElevationServiceStub newStub(io.grpc.Channel channel) {
    return new ElevationServiceStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ElevationServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    return new ElevationServiceBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary and streaming output calls on the service
   */
  public static ElevationServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    return new ElevationServiceFutureStub(channel);
  }

  /**
   * <pre>
   * The public API for Hive elevation data.
   * </pre>
   */
  public static interface ElevationService {

    /**
     * <pre>
     * Get a stream of elevation data for a tile
     * </pre>
     */
    public void getTileData(com.torrorio.hive.api.nano.TileDataRequest request,
        io.grpc.stub.StreamObserver<com.torrorio.hive.api.nano.Elevation> responseObserver);
  }

  /**
   * <pre>
   * The public API for Hive elevation data.
   * </pre>
   */
  public static class ElevationServiceStub extends io.grpc.stub.AbstractStub<ElevationServiceStub>
      implements ElevationService {
    private ElevationServiceStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ElevationServiceStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever a with-method changes the call options, so each derived
     * stub keeps its concrete type.
     */
    @java.lang.Override
    protected ElevationServiceStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ElevationServiceStub(channel, callOptions);
    }

    @java.lang.Override
    public void getTileData(com.torrorio.hive.api.nano.TileDataRequest request,
        io.grpc.stub.StreamObserver<com.torrorio.hive.api.nano.Elevation> responseObserver) {
      // Starts the call and returns at once; each Elevation, and then completion or an error, is
      // delivered to responseObserver.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_TILE_DATA, getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * The public API for Hive elevation data.
   * </pre>
   */
  public static class ElevationServiceBlockingStub extends io.grpc.stub.AbstractStub<ElevationServiceBlockingStub>
      implements ElevationServiceBlockingClient {
    private ElevationServiceBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ElevationServiceBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ElevationServiceBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ElevationServiceBlockingStub(channel, callOptions);
    }

    @java.lang.Override
    public java.util.Iterator<com.torrorio.hive.api.nano.Elevation> getTileData(
        com.torrorio.hive.api.nano.TileDataRequest request) {
      // Returns an iterator whose hasNext and next block until the next streamed Elevation arrives
      // or the stream ends.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), METHOD_GET_TILE_DATA, getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * The public API for Hive elevation data.
   * </pre>
   */
  public static class ElevationServiceFutureStub extends io.grpc.stub.AbstractStub<ElevationServiceFutureStub>
      implements ElevationServiceFutureClient {
    /**
     * Offers no call methods, because a future models a single response and the one method here
     * streams many; this matches the empty ElevationServiceFutureClient.
     */
    private ElevationServiceFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ElevationServiceFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ElevationServiceFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ElevationServiceFutureStub(channel, callOptions);
    }
  }

  public static interface ElevationServiceBlockingClient {

    /**
     * <pre>
     * Get a stream of elevation data for a tile
     * </pre>
     */
    public java.util.Iterator<com.torrorio.hive.api.nano.Elevation> getTileData(
        com.torrorio.hive.api.nano.TileDataRequest request);
  }

  /**
   * Empty because the service has no method that returns a single response.
   */
  public static interface ElevationServiceFutureClient {
  }

  /**
   * One handler type serves every call shape, and the methodId fixed at binding selects which
   * service method runs.
   */
  private static class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final ElevationService serviceImpl;
    private final int methodId;

    public MethodHandlers(ElevationService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // GetTileData is the only method, so any other id raises AssertionError.
      switch (methodId) {
        case METHODID_GET_TILE_DATA:
          serviceImpl.getTileData((com.torrorio.hive.api.nano.TileDataRequest) request,
              (io.grpc.stub.StreamObserver<com.torrorio.hive.api.nano.Elevation>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This form serves client-streaming and bidirectional calls, which this service lacks, so it
      // always throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static io.grpc.ServerServiceDefinition bindService(final ElevationService svc) {
    // Registers the descriptor with a server-streaming handler that forwards each call to svc's
    // getTileData.
    return io.grpc.ServerServiceDefinition.builder(SERVICE_NAME)
        .addMethod(
          METHOD_GET_TILE_DATA,
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              com.torrorio.hive.api.nano.TileDataRequest,
              com.torrorio.hive.api.nano.Elevation>(
                svc, METHODID_GET_TILE_DATA))).build();
  }

  public static abstract class AbstractElevationService implements BindableService,
      ElevationService {

    /**
     * <pre>
     * Get a stream of elevation data for a tile
     * </pre>
     */
    @java.lang.Override
    public void getTileData(com.torrorio.hive.api.nano.TileDataRequest request,
        io.grpc.stub.StreamObserver<com.torrorio.hive.api.nano.Elevation> responseObserver) {
      // By default the call ends with gRPC's UNIMPLEMENTED status until a subclass overrides this
      // method.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(METHOD_GET_TILE_DATA, responseObserver);
    }

    /**
     * Through BindableService, a server can register a subclass instance directly.
     */
    @java.lang.Override public io.grpc.ServerServiceDefinition bindService() {
      return ElevationServiceGrpc.bindService(this);
    }
  }

  /**
   * Creates the empty messages that the nano marshallers parse into; the id fixed at construction
   * picks the class.
   */
  private static final class NanoFactory<T extends MessageNano>
      implements io.grpc.protobuf.nano.MessageNanoFactory<T> {
    private final int id;
    NanoFactory(int id) {
      this.id = id;
    }
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public T newInstance() {
      // Any id other than the two ARG constants raises AssertionError.
      switch (id) {
        case ARG_IN_METHOD_GET_TILE_DATA:
          return (T) new com.torrorio.hive.api.nano.TileDataRequest();
        case ARG_OUT_METHOD_GET_TILE_DATA:
          return (T) new com.torrorio.hive.api.nano.Elevation();
        default:
          throw new AssertionError();
      }
    }
  }

}
